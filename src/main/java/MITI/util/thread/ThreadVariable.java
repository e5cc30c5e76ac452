package MITI.util.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ThreadLocal variable that is inherited by threads created via services
 * that utilize this class.
 *
 */
public class ThreadVariable<E> extends ThreadLocal<E> {

    /**
     * Every instance stays registered for the life of the class, and getState and clear visit all
     * of them; a copy-on-write list, since variables may be made while another thread visits them.
     */
    private static List<ThreadVariable<?>> vars = new CopyOnWriteArrayList<ThreadVariable<?>>();

    /**
     * Constructor
     */
    public ThreadVariable() {
        vars.add(this);
    }
    /**
     * Return false to keep a variable out of captured state. clear still removes it.
     */
    protected boolean inherit() {return true;}

    private static class VarState<S> {
        ThreadVariable<S> var;
        S value;
        public void set() {
            var.set(value);
        }
    }

    private VarState<E> getVarState() {
        VarState<E> state = new VarState<E>();
        state.var = this;
        // Reads the value on the calling thread at capture time.
        state.value = get();
        return state;
    }
    public static class ThreadState {
        private ArrayList<VarState<?>> vars = new ArrayList<VarState<?>>();
    }

    @SuppressWarnings("unchecked")
    public static ThreadState getState() {
        ThreadState state = new ThreadState();
        for (ThreadVariable<?> var : vars)
            if (var.inherit())
                state.vars.add(var.getVarState());
        // The same object references captured here are handed to the thread that later calls
        // setState.
        return state;
    }

    public static void setState(ThreadState state) {
        for (VarState<?> varstate : state.vars)
            varstate.set();
    }

    /**
     * Removes every registered variable, including those excluded by inherit().
     */
    public static void clear() {
        for (ThreadVariable<?> var : vars)
            var.remove();
    }
}
