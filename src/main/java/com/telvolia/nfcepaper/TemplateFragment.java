/*
 * Shows the template options from the TemplateData singleton as a three-column grid, each card
 * showing its image resource and name. Tapping a card replaces this screen in fragment_container
 * with a TemplateItemFragment. That fragment receives the chosen TempOpt as a Serializable under
 * "tempOpt", and the transaction is put on the back stack under TAG so Back returns here.
 */
package com.telvolia.nfcepaper;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.telvolia.nfcepaper.model.TempOpt;
import com.telvolia.nfcepaper.model.TemplateData;

import java.util.List;

public class TemplateFragment extends Fragment {

    private static String TAG = "TemplateFragment";

    private Context context;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_template, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();

        ((AppCompatActivity) context).getSupportActionBar().setTitle(R.string.title_template_management);

        RecyclerView rvTempOpt = view.findViewById(R.id.gvTempOpt);
        rvTempOpt.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        // The adapter keeps this list reference as given, so the grid shows whatever the list
        // holds when each card is bound.
        List<TempOpt> tempOpt = TemplateData.getInstance().getTempOptList();
        TempOptAdapter adapter = new TempOptAdapter(getActivity(), tempOpt);
        rvTempOpt.setAdapter(adapter);
    }

    private class TempOptAdapter extends RecyclerView.Adapter<TempOptAdapter.MyViewHolder> {
        private Context context;
        private List<TempOpt> tempOptList;

        public TempOptAdapter(Context context, List<TempOpt> tempOpts) {
            this.context = context;
            this.tempOptList = tempOpts;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_view_template, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
            final TempOpt tempOpt = tempOptList.get(position);
            // getImage is used as a drawable resource id.
            holder.ivImage.setImageResource(tempOpt.getImage());
            holder.tvName.setText(tempOpt.getName());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The option is looked up again at click time, using the position captured at
                    // bind.
                    TempOpt tempOpt = tempOptList.get(position);

                    // to template item
                    TemplateItemFragment fragment = new TemplateItemFragment();
                    Bundle bundle = new Bundle();
                    // The TempOpt travels by serialization, so the next screen reads it back from
                    // its arguments bundle.
                    bundle.putSerializable("tempOpt", tempOpt);
                    fragment.setArguments(bundle);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, fragment);
                    transaction.addToBackStack(TAG);
                    transaction.commit();
                }
            });
        }

        @Override
        public int getItemCount() {
            return tempOptList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView ivImage;
            TextView tvName;

            public MyViewHolder(View view) {
                super(view);
                ivImage = view.findViewById(R.id.ivImage);
                tvName = view.findViewById(R.id.tvName);
            }
        }

    }


}
