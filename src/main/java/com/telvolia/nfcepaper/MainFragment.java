/*
 * Shows the bitmap files saved in the app's Pictures folder, under the current user's subfolder,
 * as a three-column grid of cards with the oldest first. The user can delete the ticked cards,
 * delete all of them, or open the template screens. The file names are read once into filenames
 * before the adapter is built. The adapter and the click handlers then share that same list object
 * and the removeSet of ticked positions, so each delete edits both and then calls
 * notifyDataSetChanged. The three file helpers each rebuild the folder path, creating missing
 * folders, before acting.
 */
package com.telvolia.nfcepaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.telvolia.nfcepaper.util.AlertDialogCallback;
import com.telvolia.nfcepaper.util.AlertDialogFragment;
import com.telvolia.nfcepaper.util.SystemConfig;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainFragment extends Fragment {
    private final static String TAG = "MainFragment";

    private Context context;
    private String userDir;
    private CardAdapter cardAdapter;
    /**
     * Name list shared by reference with CardAdapter. getBMPfiles replaces it with a new list, so
     * it has to run before the adapter is built, or the grid would keep pointing at the old list.
     */
    private List<String> filenames = new ArrayList<>();
    /**
     * Adapter positions whose checkbox is ticked. They are positions, not names, so they refer to
     * the current order of filenames; the set is replaced with an empty one after each delete.
     */
    private Set<Integer> removeSet = new HashSet<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The hosting activity is cast to AppCompatActivity for the action bar and is also used by
        // the file helpers for getExternalFilesDir.
        context = getActivity();

        userDir = SystemConfig.getInstance().getUserDir();
        ((AppCompatActivity) context).getSupportActionBar().setTitle(R.string.title_home);
        // Fills filenames now, before the adapter below takes its reference to the list.
        getBMPfiles(userDir);

        RecyclerView rvMain = view.findViewById(R.id.rvMain);
        // Three columns, scrolling vertically.
        rvMain.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        cardAdapter = new CardAdapter(getContext(), filenames);
        rvMain.setAdapter(cardAdapter);

        Button btnDelSel = view.findViewById(R.id.btnDelSel);
        Button btnDelAll = view.findViewById(R.id.btnDelAll);
        Button btnNewTemplate = view.findViewById(R.id.btnNewTemplate);

        btnDelSel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing ticked, only a toast is shown and no dialog opens.
                if ( removeSet.size() == 0 ) {
                    showToast(R.string.no_item_is_selected);
                    return;
                }

                // click ok to delete file
                // click cancel to do nothing
                AlertDialogFragment alertDialog = new AlertDialogFragment(
                    R.string.warn_title,
                    R.string.are_you_sure_delete,
                    R.drawable.ic_warn,
                        new AlertDialogCallback() {
                            @Override
                            public void onPositiveButtonClicked() {
                                // Names are collected first because removing entries from
                                // filenames shifts the indices that later positions refer to.
                                // Example: with [a, b, c] and positions 0 and 2 ticked, fns is [a,
                                // c]; after a is removed, c sits at index 1 and indexOf finds it
                                // there. Positions past the end of the list are skipped.
                                List<String> fns = new ArrayList<>();
                                for (Integer idx : removeSet) {
                                    if ( idx < filenames.size() ) fns.add(filenames.get(idx));
                                }

                                for (String filename : fns) {
                                    boolean ret = deleteBMPfile(userDir, filename);
                                    // Only files that File.delete reports as removed leave the
                                    // list, so a failed delete keeps its card in the grid.
                                    if ( ret ) {
                                        int idx = filenames.indexOf(filename);
                                        filenames.remove(idx);
                                    }
                                }

                                // The adapter sees the new empty set because it reads the outer
                                // field on each bind.
                                removeSet = new HashSet<>();
                                cardAdapter.notifyDataSetChanged();
                            }
                        }
                );
                alertDialog.show(getActivity().getSupportFragmentManager(), "alert");
            }
        });


        btnDelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogFragment alertDialog = new AlertDialogFragment(
                    R.string.warn_title,
                    R.string.are_you_sure_delete_all,
                    R.drawable.ic_warn,
                    new AlertDialogCallback() {
                        @Override
                        public void onPositiveButtonClicked() {
                            // Every file is attempted, but the list is cleared whatever each
                            // delete returns.
                            for (String filename : filenames) {
                                deleteBMPfile(userDir, filename);
                            }

                            filenames.clear();
                            removeSet = new HashSet<>();
                            cardAdapter.notifyDataSetChanged();
                        }
                    }
                );
                alertDialog.show(getActivity().getSupportFragmentManager(), "alert");

            }
        });

        btnNewTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // change fragment
                Fragment fragment = new TemplateFragment();
                // Replaces this fragment in fragment_container and records the change on the back
                // stack, so Back returns to the grid.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, fragment);
                transaction.addToBackStack("MainFragment");
                transaction.commit();

                // set checked item
                NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
                // Keeps the drawer's highlighted entry in step with the screen shown.
                navigationView.setCheckedItem(R.id.nav_template);
            }
        });
    }

    /**
     * Non-static inner adapter, so it reads the outer userDir and removeSet directly. Its
     * filenames field is the same list object the fragment passed in, which is why edits made in
     * the fragment's handlers appear after notifyDataSetChanged.
     */
    private class CardAdapter extends RecyclerView.Adapter<CardAdapter.MyViewHolder>{
        private Context context;
        private List<String> filenames = new ArrayList<>();

        CardAdapter(Context context, List<String> filenames) {
            this.context = context;
            this.filenames = filenames;
        }

        @Override
        public CardAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_view_main, parent, false);
            return new CardAdapter.MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CardAdapter.MyViewHolder holder, final int position) {
            // Returns early when the list is empty, so get is never called on it.
            if ( filenames.size() == 0 ) return;
            final String filename = filenames.get(position);
            // Decodes the file synchronously on every bind and puts it into the card's image view.
            openBMP(userDir, filename, holder.ivImage);

            // checkbox
            holder.cbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if ( isChecked ) {
                        removeSet.add(position);
                        // Checked and unchecked cards get different backgrounds, and the position
                        // is added to or removed from removeSet to match.
                        holder.itemView.setBackgroundColor(Color.parseColor("#00427f"));
                    } else {
                        removeSet.remove(position);
                        holder.itemView.setBackgroundColor(Color.parseColor("#4c4c4c"));
                    }
                }
            });

            // Restores the checkbox from removeSet, so a rebound card shows whether its position
            // is ticked.
            if (removeSet != null && removeSet.contains(position)) {
                holder.cbCheck.setChecked(true);
            } else {
                holder.cbCheck.setChecked(false);
            }


            // image view listener
            holder.ivImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks up the name at click time, using the position captured at bind.
                    String filename = filenames.get(position);

                    // to publish template
                    TemplatePublishFragment fragment = new TemplatePublishFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("filename", filename);
                    // tempOpt is put as null; only the file name is passed.
                    bundle.putSerializable("tempOpt", null);
                    fragment.setArguments(bundle);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, fragment);
                    transaction.addToBackStack("MainFragment");
                    transaction.commit();
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_template_publishing);
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position makes each position its own view type, so a holder is only
            // reused for the same position.
            return position;
        }

        @Override
        public int getItemCount() {
            return filenames.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView ivImage;
            CheckBox cbCheck;
            /**
             * Root view of the card; its background is recoloured when the checkbox changes.
             */
            View itemView;

            public MyViewHolder(View view) {
                super(view);
                ivImage = view.findViewById(R.id.ivMainImage);
                cbCheck = view.findViewById(R.id.cbMainCheck);
                itemView = view;
            }
        }

    }

    /**
     * Resolves <app Pictures dir>/<userDir>, creating either folder when it is missing, then
     * decodes filename from there into iv. Missing storage, a folder that cannot be made, or a
     * file that does not decode ends with a toast and leaves iv unchanged. Any other exception is
     * only logged.
     */
    private void openBMP(String userDir, String filename, ImageView iv) {
        if ( !mediaMounted() ) {
            showToast(R.string.external_storage_not_found);
            return;
        }

        try {
            File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if ( !folder.exists() ) { // create folder
                if (folder.mkdirs()) {
                } else {
                    showToast(R.string.external_storage_directory_not_created);
                    return;
                }
            }
            // For a userDir of u1 the target folder is the Pictures folder's absolute path, then
            // the separator, then u1.
            String path = folder.getAbsolutePath() + File.separator + userDir;
            File targetFolder = new File(path);
            if ( !targetFolder.exists() ) {
                if (targetFolder.mkdirs()) {
                } else {
                    showToast(R.string.external_storage_directory_not_created);
                    return;
                }
            }

            // open bmp
            Bitmap bitmap = BitmapFactory.decodeFile(new File(targetFolder, filename).toString());
            if ( bitmap != null ) {
                iv.setImageBitmap(bitmap);
            } else {
                showToast(R.string.file_not_found);
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * remove the file
     */
    private boolean deleteBMPfile(String userDir, String filename) {
        // ret stays false on every early exit and on any exception. It becomes true only when
        // File.delete reports the file removed, and the return in finally hands it back in all
        // cases.
        boolean ret = false;
        if ( !mediaMounted() ) {
            showToast(R.string.external_storage_not_found);
            return ret;
        }

        try {
            File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if ( !folder.exists() ) { // create folder
                if (folder.mkdirs()) {
                } else {
                    showToast(R.string.external_storage_directory_not_created);
                    return ret;
                }
            }
            String path = folder.getAbsolutePath() + File.separator + userDir;
            File targetFolder = new File(path);
            if ( !targetFolder.exists() ) {
                if (targetFolder.mkdirs()) {
                } else {
                    showToast(R.string.external_storage_directory_not_created);
                    return ret;
                }
            }

            // delete bmp
            File f = new File(targetFolder, filename);
            ret = f.delete();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            return ret;
        }
    }

    // DIRECTORY_PICTURES: private for the app
    private void getBMPfiles(String userDir) {
        // A new list is made on every call, so an early return leaves it empty rather than holding
        // names from an earlier listing.
        filenames = new ArrayList<>();
        if ( !mediaMounted() ) {
            showToast(R.string.external_storage_not_found);
            return;
        }

        try {
            File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if ( !folder.exists() ) { // create folder
                if (folder.mkdirs()) {
                } else {
                    showToast(R.string.external_storage_directory_not_created);
                    return;
                }
            }
            String path = folder.getAbsolutePath() + File.separator + userDir;
            File targetFolder = new File(path);
            if ( !targetFolder.exists() ) {
                if (targetFolder.mkdirs()) {
                } else {
                    showToast(R.string.external_storage_directory_not_created);
                    return;
                }
            }

            // get files
            File[] files = targetFolder.listFiles();

            // sorted by date
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    // Ascending lastModified puts the oldest file first: times 300, 100, 200 sort
                    // to 100, 200, 300.
                    return Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified());
                }
            });

            // Every entry in the folder is listed by name, whatever its type.
            for (int i = 0; i < files.length; i++) {
                filenames.add(files[i].getName());
            }

        } catch (Exception e) {
            // Any failure, including a null result from listFiles reaching the sort, is logged and
            // leaves filenames as built so far.
            Log.e(TAG, e.toString());
        }

    }

    private boolean mediaMounted() {
        // True only when the external storage state is MEDIA_MOUNTED; otherwise each of the three
        // file helpers stops with a toast.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private void showToast(int messageid) {
        Toast.makeText(getActivity(), messageid, Toast.LENGTH_SHORT).show();
    }
}
