/*
 * Drives an NFC tag session through four states, Init, Setup, Test and Ready, whose single shared
 * instances live in Map1. Each public event method on NFCStateContext records the event name and
 * hands the event to the current state object. That state calls back into its NFCState owner for
 * actions, then either keeps itself or runs its exit, switches state and runs the next state's
 * entry. A found tag moves Init to Setup, a Wait with index 0 moves Setup to Test, and a received
 * message moves Test to Ready. The owner must be set and enterStartState called before any event,
 * because the constructors never run an entry action.
 */
package com.telvolia.nfc.api;

import statemap.FSMContext;
import statemap.State;
import statemap.StateUndefinedException;
import statemap.TransitionUndefinedException;

/**
 * Extends the statemap FSMContext, whose inherited _state and _transition fields hold the current
 * state object and the name of the event being handled.
 */
public class NFCStateContext extends FSMContext
{
    private static final long serialVersionUID = 1L;
    /**
     * Marked transient, so it is not serialized and reads back as null after deserialization until
     * setOwner is called; every state handler dereferences it.
     */
    private transient NFCState _owner;

    /**
     * Starts in Map1._0001, the Init state.
     */
    public NFCStateContext(NFCState owner)
    {
        this(owner, Map1._0001);
    }

    public NFCStateContext(NFCState owner, NFCStateState initState)
    {
        // Only stores the start state; its entry action waits for enterStartState.
        super(initState);

        this._owner = owner;
    }

    @Override
    public void enterStartState()
    {
        // With the one-argument constructor this runs Init's entry, which clears the NFC state,
        // clears the tag and disables communication.
        getState().entry(this);

        return;
    }

    public void Exception()
    {
        // The event name is stored so that a Default handler throwing TransitionUndefinedException
        // can report it through getTransition; it is reset to empty once the state's handler
        // returns.
        _transition = "Exception";
        getState().Exception(this);
        _transition = "";

        return;
    }

    public void Reset()
    {
        _transition = "Reset";
        getState().Reset(this);
        _transition = "";

        return;
    }

    public void RxMessage()
    {
        _transition = "RxMessage";
        getState().RxMessage(this);
        _transition = "";

        return;
    }

    public void TagFound()
    {
        _transition = "TagFound";
        getState().TagFound(this);
        _transition = "";

        return;
    }

    public void TxMessage()
    {
        _transition = "TxMessage";
        getState().TxMessage(this);
        _transition = "";

        return;
    }

    public void Wait()
    {
        _transition = "Wait";
        getState().Wait(this);
        _transition = "";

        return;
    }

    public NFCStateState getState()
            throws StateUndefinedException
    {
        // Handlers clear the state while they run owner actions, so an event fired from inside one
        // of those actions reaches this check and throws instead of dispatching to a half-finished
        // state.
        if (_state == null)
            throw(new StateUndefinedException());

        return ((NFCStateState) _state);
    }

    protected NFCState getOwner()
    {
        return (this._owner);
    }

    public void setOwner(NFCState newOwner)
    {
        // Rejects null at once rather than failing later inside a state handler that calls the
        // owner.
        if (newOwner == null)
            throw(new NullPointerException("null owner"));

        _owner = newOwner;

        return;
    }

    /**
     * Base for every state: each event falls through to Default, which throws, so a subclass
     * reacts only to the events it overrides; entry and exit do nothing unless overridden.
     */
    public static abstract class NFCStateState extends State
    {
        private static final long serialVersionUID = 1L;

        protected NFCStateState(String name, int id)
        {
            super(name, id);

            return;
        }

        protected void entry(NFCStateContext context)
        {}

        protected void exit(NFCStateContext context)
        {}

        protected void Exception(NFCStateContext context)
        {
            Default(context);

            return;
        }

        protected void Reset(NFCStateContext context)
        {
            Default(context);

            return;
        }

        protected void RxMessage(NFCStateContext context)
        {
            Default(context);

            return;
        }

        protected void TagFound(NFCStateContext context)
        {
            Default(context);

            return;
        }

        protected void TxMessage(NFCStateContext context)
        {
            Default(context);

            return;
        }

        protected void Wait(NFCStateContext context)
        {
            Default(context);

            return;
        }

        protected void Default(NFCStateContext context)
        {
            // Builds a message such as "State: Map1._1000, Transition: Wait" from the current
            // state's name and the pending event name; it calls getState, so it needs a state to
            // be set.
            throw(new TransitionUndefinedException("State: " + context.getState().getName() + ", Transition: " + context.getTransition()));
        }
    }

    /**
     * Adds no behaviour and serves as the common parent of the four concrete states.
     */
    protected static class Map1_Default extends NFCStateState
    {
        private static final long serialVersionUID = 1L;

        protected Map1_Default(String name, int id)
        {
            super(name, id);

            return;
        }
    }

    /**
     * Waits only for TagFound; every other event, including Reset and Exception, is swallowed by
     * the empty overrides below, so nothing can throw out of this state.
     */
    private static final class InitState extends Map1_Default
    {
        private static final long serialVersionUID = 1L;

        private InitState(String name, int id)
        {
            super(name, id);

            return;
        }

        @Override
        protected void entry(NFCStateContext context)
        {
            NFCState owner = context.getOwner();

            owner.S(1, "Init");

            // Leaves the owner with no session: NFC state NONE, no tag, communication off until
            // Ready's entry turns it on.
            owner.SetNFCState(NFCState.NFCSTATE.NFCSTATE_NONE);
            owner.ClearTag();
            owner.setCommEnable(false);

            return;
        }

        @Override
        protected void TagFound(NFCStateContext context)
        {
            NFCState owner = context.getOwner();
            // Standard external transition: exit the old state, clear it, run the actions, then
            // set and enter the target in finally, so the machine still lands in Setup with its
            // entry run even if CreateCommander throws and the exception propagates.
            context.getState().exit(context);
            context.clearState();

            try
            {
                owner.T(100, "Found A new Tag");
                owner.CreateCommander();
            }
            finally
            {
                context.setState(Map1._0100);
                context.getState().entry(context);
            }

            return;
        }

        /* Ignore these event in INIT state */

        @Override
        protected void Default(NFCStateContext context)
        {}

        @Override
        protected void Exception(NFCStateContext context)
        {}

        @Override
        protected void Reset(NFCStateContext context)
        {}

        @Override
        protected void RxMessage(NFCStateContext context)
        {}

        @Override
        protected void TxMessage(NFCStateContext context)
        {}

        @Override
        protected void Wait(NFCStateContext context)
        {}
    }

    /**
     * Waits for its single timer; a Wait with index 0 advances to Test, and any other event,
     * including TagFound, Exception and messages, goes through Default back to Init.
     */
    private static final class SetupState extends Map1_Default
    {
        private static final long serialVersionUID = 1L;

        private SetupState(String name, int id)
        {
            super(name, id);

            return;
        }

        @Override
        protected void entry(NFCStateContext context)
        {
            NFCState owner = context.getOwner();

            owner.S(100, "Setup");

            // Timer 0 is armed with 10; its expiry, seen as a Wait with index 0, is the only way
            // forward to Test.
            owner.SetWaitTimer(0, 10);
            owner.SetNFCState(NFCState.NFCSTATE.NFCSTATE_INIT);

            return;
        }

        @Override
        protected void Default(NFCStateContext context)
        {
            // Returns to Init without clearing the state or running any action; this state's exit
            // is the empty base version.
            context.getState().exit(context);
            context.setState(Map1._0001);
            context.getState().entry(context);

            return;
        }

        @Override
        protected void Reset(NFCStateContext context)
        {
            NFCState owner = context.getOwner();
            context.getState().exit(context);
            context.clearState();

            try
            { owner.T(1, "Reset"); }
            finally
            {
                context.setState(Map1._0001);
                context.getState().entry(context);
            }

            return;
        }

        @Override
        protected void Wait(NFCStateContext context)
        {
            NFCState owner = context.getOwner();

            // Any other index goes to super.Wait, which calls this class's Default and so returns
            // to Init.
            if (owner.getWaitIndex() == 0)
            {
                context.getState().exit(context);
                context.clearState();

                try
                { owner.SetupFTM(); }
                finally
                {
                    context.setState(Map1._0500);
                    context.getState().entry(context);
                }
            }
            else
                super.Wait(context);

            return;
        }
    }

    /**
     * Exercises the link before Ready: polls with timer 0, sends test traffic with timer 1 and
     * gives up when timer 2 fires; a received message finishes the test.
     */
    private static final class TestState extends Map1_Default
    {
        private static final long serialVersionUID = 1L;

        private TestState(String name, int id)
        {
            super(name, id);

            return;
        }

        @Override
        protected void entry(NFCStateContext context)
        {
            NFCState owner = context.getOwner();

            owner.S(500, "Test Communication");

            owner.SetNFCState(NFCState.NFCSTATE.NFCSTATE_TEST);
            owner.CheckMBCtrl();
            // Timers 0 and 1 are re-armed by their own Wait handlers, so they repeat; timer 2 is
            // armed once with 500 and is never re-armed, so if its Wait with index 2 arrives
            // before any RxMessage the test is abandoned.
            owner.SetWaitTimer(0, 1);
            owner.SetWaitTimer(1, 50);
            owner.SetWaitTimer(2, 500);

            return;
        }

        @Override
        protected void exit(NFCStateContext context)
        {
            NFCState owner = context.getOwner();

            // Leaving Test stops all timers, including the pending timer 2; internal transitions
            // below keep the state without calling exit, so their timers survive.
            owner.ClearAllWaitTimers();

            return;
        }

        @Override
        protected void Default(NFCStateContext context)
        {
            // Any event not handled here, such as TagFound, is reported through the owner and
            // sends the machine back to Init.
            NFCState owner = context.getOwner();
            context.getState().exit(context);
            context.clearState();

            try
            { owner.C("0500 Wrong Event"); }
            finally
            {
                context.setState(Map1._0001);
                context.getState().entry(context);
            }

            return;
        }

        @Override
        protected void Exception(NFCStateContext context)
        {
            // Internal transition: the exception is reported, but the state, its timers and the
            // test continue; in Ready the same event returns to Init.
            NFCState owner = context.getOwner();
            NFCStateState tmpState = context.getState();
            context.clearState();

            try
            { owner.E(1, "NFC Exception, reset"); }
            finally
            {
                context.setState(tmpState);
            }

            return;
        }

        @Override
        protected void Reset(NFCStateContext context)
        {
            NFCState owner = context.getOwner();
            context.getState().exit(context);
            context.clearState();

            try
            { owner.T(1, "Reset"); }
            finally
            {
                context.setState(Map1._0001);
                context.getState().entry(context);
            }

            return;
        }

        @Override
        protected void RxMessage(NFCStateContext context)
        {
            // Marks the owner BUSY while it handles the message and READY afterwards, then moves
            // to Ready, whose entry sets READY again and enables communication.
            NFCState owner = context.getOwner();
            context.getState().exit(context);
            context.clearState();

            try
            {
                owner.SetNFCState(NFCState.NFCSTATE.NFCSTATE_BUSY);
                owner.HandleRxMessage();
                owner.SetNFCState(NFCState.NFCSTATE.NFCSTATE_READY);
            }
            finally
            {
                context.setState(Map1._1000);
                context.getState().entry(context);
            }

            return;
        }

        @Override
        protected void TxMessage(NFCStateContext context)
        {
            NFCState owner = context.getOwner();
            // Handles an outgoing message without leaving Test, so no exit or entry runs and the
            // timers keep counting.
            NFCStateState tmpState = context.getState();
            context.clearState();

            try
            {
                owner.SetNFCState(NFCState.NFCSTATE.NFCSTATE_BUSY);
                owner.HandleTxMessage();
                owner.SetNFCState(NFCState.NFCSTATE.NFCSTATE_READY);
            }
            finally
            {
                context.setState(tmpState);
            }

            return;
        }

        @Override
        protected void Wait(NFCStateContext context)
        {
            NFCState owner = context.getOwner();

            // The index is read again for each branch, so the owner's getWaitIndex must return the
            // same value on repeated calls.
            if (owner.getWaitIndex() == 0)
            {
                NFCStateState tmpState = context.getState();
                context.clearState();

                try
                {
                    owner.CheckMBCtrl();
                    // Re-arming timer 0 with 1 keeps the polling going on every tick.
                    owner.SetWaitTimer(0, 1);
                }
                finally
                {
                    context.setState(tmpState);
                }
            }
            else if (owner.getWaitIndex() == 1)
            {
                NFCStateState tmpState = context.getState();
                context.clearState();

                try
                {
                    owner.TestAPI();
                    owner.CheckEH();
                    // Timer 1 is re-armed with 50, so the test call repeats until a message
                    // arrives or timer 2 ends the test.
                    owner.SetWaitTimer(1, 50);
                }
                finally
                {
                    context.setState(tmpState);
                }
            }
            else if (owner.getWaitIndex() == 2)
            {
                // Timer 2 has expired: exit clears all timers and the machine restarts from Init.
                context.getState().exit(context);
                context.clearState();

                try
                { owner.E(1, "NFCAPI didnt send test command"); }
                finally
                {
                    context.setState(Map1._0001);
                    context.getState().entry(context);
                }
            }
            else
                super.Wait(context);

            return;
        }
    }

    /**
     * Normal operating state with communication enabled: messages are handled in place, a new
     * TagFound restarts setup, Exception and Reset go to Init, and any other event is reported and
     * ignored.
     */
    private static final class ReadyState extends Map1_Default
    {
        private static final long serialVersionUID = 1L;

        private ReadyState(String name, int id)
        {
            super(name, id);

            return;
        }

        @Override
        protected void entry(NFCStateContext context)
        {
            NFCState owner = context.getOwner();

            owner.S(1000, "Ready");

            owner.SetNFCState(NFCState.NFCSTATE.NFCSTATE_READY);
            owner.CheckMBCtrl();
            // Only timer 0 is armed here, so a Wait with any other index falls into Default and is
            // reported without leaving Ready.
            owner.SetWaitTimer(0, 1);
            owner.setCommEnable(true);

            return;
        }

        @Override
        protected void exit(NFCStateContext context)
        {
            NFCState owner = context.getOwner();

            owner.ClearAllWaitTimers();

            return;
        }

        @Override
        protected void Default(NFCStateContext context)
        {
            NFCState owner = context.getOwner();
            // Unlike Test's Default this keeps the state, and because exit is not called, timer 0
            // keeps running.
            NFCStateState tmpState = context.getState();
            context.clearState();

            try
            {
                owner.C("1000 Wrong Event");
            }
            finally
            {
                context.setState(tmpState);
            }

            return;
        }

        @Override
        protected void Exception(NFCStateContext context)
        {
            NFCState owner = context.getOwner();
            // Exit clears the timers before the machine falls back to Init, whose entry disables
            // communication.
            context.getState().exit(context);
            context.clearState();

            try
            {
                owner.E(1, "NFC Exception, reset");
            }
            finally
            {
                context.setState(Map1._0001);
                context.getState().entry(context);
            }

            return;
        }

        @Override
        protected void Reset(NFCStateContext context)
        {
            NFCState owner = context.getOwner();
            context.getState().exit(context);
            context.clearState();

            try
            {
                owner.T(1, "Reset");
            }
            finally
            {
                context.setState(Map1._0001);
                context.getState().entry(context);
            }

            return;
        }

        @Override
        protected void RxMessage(NFCStateContext context)
        {
            NFCState owner = context.getOwner();
            // Internal transition: the message is handled and the state kept, so timer 0 polling
            // continues uninterrupted.
            NFCStateState tmpState = context.getState();
            context.clearState();

            try
            {
                owner.SetNFCState(NFCState.NFCSTATE.NFCSTATE_BUSY);
                owner.HandleRxMessage();
                owner.SetNFCState(NFCState.NFCSTATE.NFCSTATE_READY);
            }
            finally
            {
                context.setState(tmpState);
            }

            return;
        }

        @Override
        protected void TagFound(NFCStateContext context)
        {
            NFCState owner = context.getOwner();
            // A tag seen again repeats the setup path: exit clears the timers, a new commander is
            // created, and Setup's entry arms timer 0 with 10 and sets the NFC state to INIT.
            context.getState().exit(context);
            context.clearState();

            try
            {
                owner.T(100, "Re-Found Tag Again");
                owner.CreateCommander();
            }
            finally
            {
                context.setState(Map1._0100);
                context.getState().entry(context);
            }

            return;
        }

        @Override
        protected void TxMessage(NFCStateContext context)
        {
            NFCState owner = context.getOwner();
            // Same BUSY then READY bracketing as RxMessage, also without leaving the state.
            NFCStateState tmpState = context.getState();
            context.clearState();

            try
            {
                owner.SetNFCState(NFCState.NFCSTATE.NFCSTATE_BUSY);
                owner.HandleTxMessage();
                owner.SetNFCState(NFCState.NFCSTATE.NFCSTATE_READY);
            }
            finally
            {
                context.setState(tmpState);
            }

            return;
        }

        @Override
        protected void Wait(NFCStateContext context)
        {
            NFCState owner = context.getOwner();

            if (owner.getWaitIndex() == 0)
            {
                NFCStateState tmpState = context.getState();
                context.clearState();

                try
                {
                    owner.CheckMBCtrl();
                    // Re-arms timer 0 with 1, so Ready polls on every tick for as long as it is
                    // the current state.
                    owner.SetWaitTimer(0, 1);
                }
                finally
                {
                    context.setState(tmpState);
                }
            }
            else
                super.Wait(context);

            return;
        }
    }

    /**
     * One static instance per state, with ids 0 to 3, shared by every context; the states
     * therefore hold no per-session data, which all lives in the owner.
     */
    abstract static class Map1
    {
        public static final InitState _0001 = new InitState("Map1._0001", 0);
        public static final SetupState _0100 = new SetupState("Map1._0100", 1);
        public static final TestState _0500 = new TestState("Map1._0500", 2);
        public static final ReadyState _1000 = new ReadyState("Map1._1000", 3);
    }
}
