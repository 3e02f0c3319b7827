/*
 * Runs a unit of work off the calling thread and delivers its value on the thread of a Handler's
 * looper. start() first checks the shared static fields, refreshing them from static no-argument
 * methods whose class and method names are produced at runtime by StringDecoder2, then queues a
 * LoadTask on the instance's single-thread executor. LoadTask gets the result from a named
 * instance method of the task, obtains a Handler from a named static method given the task, and
 * posts a PostTask that passes the result to another named instance method of the task. getHandler
 * returns a task's main-looper Handler after similar field checks.
 */
package app.keystore;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Task runner to run functions in background and post the result back
 * @param <T> Type of return value
 */
public abstract class BackgroundTask2<T> {
    /**
     * Public static and mutable, so every instance and every call of getHandler and start reads
     * and rewrites the same value; with stepOne 1 and stepTwo 2, 55 gives (55+1)*55 = 3080 and
     * 3080 % 2 = 0.
     */
    public static int stateOne = 55;
    /**
     * Starts at 0 by default and is the value the parity checks compare against; getHandler and
     * start overwrite it with fixed numbers or with values returned by reflective calls.
     */
    public static int stateTwo;
    public static int stepOne = 1;
    public static int stepTwo = 2;
    /**
     * Each instance owns its own single worker thread, so repeated start() calls on one task run
     * their LoadTasks one after another in submission order, never in parallel.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper rather than the constructing thread's looper, so the constructor
     * works from any thread and anything posted here runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns the given task's mainHandler; the reflective calls before the return only rewrite
     * the static fields and never change which Handler is returned. A null argument fails with
     * NullPointerException on the first line, before any field is touched.
     */
    public static Handler getHandler(BackgroundTask2 backgroundTask2) throws Throwable {
        // Read before any reflective call, so the return value is fixed even if a later call
        // rewrites the fields.
        Handler handler = backgroundTask2.mainHandler;
        int state = BackgroundTask2.stateOne;
        int step = BackgroundTask2.stepOne;
        int modulus = BackgroundTask2.stepTwo;
        // The state fields are updated from reflectively resolved static methods returning ints
        if ((state + step) * state % modulus != stateTwo) {
            // state*(step+state) is a product of consecutive integers when step is 1, and such a
            // product is even even after int wrap-around, so with stepTwo at 2 this inner block
            // needs the fields to have been changed.
            if (state * (step + state) % modulus != 0) {
                // If the reflective call below throws, stateOne is left at 83 because the
                // exception leaves the method before any later assignment.
                BackgroundTask2.stateOne = 83;
                // getMethod with no parameter types finds only a public no-argument method, and
                // invoking it with a null receiver requires it to be static; a missing class or
                // method surfaces as ClassNotFoundException or NoSuchMethodException.
                Method method = Class.forName(StringDecoder2.decodeText("",
                        (char) (CharKeyProvider.charKey() ^ 0xe2ad9298),
                        (char) (CharKeyProvider.charKey() ^ 0xe2ad92d2)))
                        .getMethod(StringDecoder2.decodeText("",
                        (char) (CharKeyOne.charKey() ^ 0xb61971de),
                        (char) (CharKeyOne.charKey() ^ 0xb619716e)));
                Object[] args = new Object[0];
                Object value;
                try {
                    value = method.invoke(null, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflective wrapper so callers see the exception the invoked
                    // method itself threw.
                    throw e.getCause();
                }
                // The cast requires an Integer return; a null return fails with
                // NullPointerException when unboxed into the int field.
                stateTwo = (Integer) value;
            }
            // Runs whenever the outer check passed, replacing stateOne with the returned Integer
            // and then setting stateTwo to 11.
            Method method = Class.forName(StringDecoder2.decodeText("",
                    (char) (CharKeyProvider.charKey() ^ 0xe2ad92a8),
                    (char) (CharKeyProvider.charKey() ^ 0xe2ad92d3)))
                    .getMethod(StringDecoder2.decode("",
                    (char) (XorKeyD.xorKey() ^ 0x478fadd3),
                    (char) (CharKeyProvider.charKey() ^ 0xe2ad92db),
                    (char) (CharKeyProvider.charKey() ^ 0xe2ad92d7)));
            Object[] args = new Object[0];
            Object value;
            try {
                value = method.invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            BackgroundTask2.stateOne = (Integer) value;
            stateTwo = 11;
        }
        // Re-read because the branch above may have replaced stateOne; with no branch taken it is
        // still 55, and 55*56 % 2 = 0 skips the block.
        int currentState = BackgroundTask2.stateOne;
        if (currentState * (BackgroundTask2.stepOne + currentState)
                % BackgroundTask2.stepTwo != 0) {
            Method method = Class.forName(StringDecoder2.decode("",
                    (char) (XorKeyD.xorKey() ^ 0x478fadb2),
                    (char) (CharKeyOne.charKey() ^ 0xb61971aa),
                    (char) (CharKeyProvider.charKey() ^ 0xe2ad92d7)))
                    .getMethod(StringDecoder2.decodeText("",
                    (char) (CharKeyOne.charKey() ^ 0xb619714e),
                    (char) (CharKeyProvider.charKey() ^ 0xe2ad92d6)));
            Object[] args = new Object[0];
            Object value;
            try {
                value = method.invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // The new stateOne comes from the call, while stateTwo is fixed at 91 afterwards.
            BackgroundTask2.stateOne = (Integer) value;
            stateTwo = 91;
        }
        return handler;
    }

    public static int getFourteen() {
        return 14;
    }

    public static int getOne() {
        return 1;
    }

    public static int getTwo() {
        return 2;
    }

    public static int getZero() {
        return 0;
    }

    /**
     * Runs the task on the background executor; the background work posts a follow-up runnable to a handler.
     */
    public void start() throws Throwable {
        Method method = Class.forName(StringDecoder2.decode("",
                (char) (XorKeyC.xorKey() ^ 0xc160dce7),
                (char) (XorKeyC.xorKey() ^ 0xc160dc88),
                (char) (XorKeyD.xorKey() ^ 0x478fad1f)))
                .getMethod(StringDecoder2.decodeText("",
                (char) (XorKeyD.xorKey() ^ 0x478fad6e),
                (char) (XorKeyC.xorKey() ^ 0xc160dc9f)));
        Object[] args = new Object[0];
        Object value;
        try {
            value = method.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        // Java int addition wraps on overflow rather than failing.
        int sum = ((Integer) value).intValue() + stepOne;
        Method method1 = Class.forName(StringDecoder2.decodeText("",
                (char) (CharKeyProvider.charKey() ^ 0xe2ad92f1),
                (char) (CharKeyProvider.charKey() ^ 0xe2ad92d2)))
                .getMethod(StringDecoder2.decode("",
                (char) (CharKeyOne.charKey() ^ 0xb61971af),
                (char) (CharKeyProvider.charKey() ^ 0xe2ad923c),
                (char) (XorKeyD.xorKey() ^ 0x478fad19)));
        Object[] args1 = new Object[0];
        Object value1;
        try {
            value1 = method1.invoke(null, args1);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        // Java % keeps the sign of the dividend, so with stepTwo at 2 the remainder is -1, 0 or 1.
        int remainder = sum * ((Integer) value1).intValue() % stepTwo;
        Method method2 = Class.forName(StringDecoder2.decode("",
                (char) (XorKeyC.xorKey() ^ 0xc160dc47),
                (char) (CharKeyProvider.charKey() ^ 0xe2ad9278),
                (char) (XorKeyC.xorKey() ^ 0xc160dc98)))
                .getMethod(StringDecoder2.decodeText("",
                (char) (CharKeyOne.charKey() ^ 0xb61971fd),
                (char) (CharKeyOne.charKey() ^ 0xb6197164)));
        Object[] args2 = new Object[0];
        Object value2;
        try {
            value2 = method2.invoke(null, args2);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        // Only when the remainder differs from the third call's result does stateOne become 39 and
        // stateTwo take a new value.
        if (remainder != ((Integer) value2).intValue()) {
            BackgroundTask2.stateOne = 39;
            Method method3 = Class.forName(StringDecoder2.decodeText("",
                    (char) (XorKeyD.xorKey() ^ 0x478fadcd),
                    (char) (XorKeyC.xorKey() ^ 0xc160dc9a)))
                    .getMethod(StringDecoder2.decode("",
                    (char) (XorKeyD.xorKey() ^ 0x478fad56),
                    (char) (XorKeyC.xorKey() ^ 0xc160dc8e),
                    (char) (CharKeyOne.charKey() ^ 0xb6197167)));
            Object[] args3 = new Object[0];
            Object value3;
            try {
                value3 = method3.invoke(null, args3);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            stateTwo = (Integer) value3;
        }
        int currentState = BackgroundTask2.stateOne;
        // Uses stateOne after any change above; for 39 the check is (1+39)*39 = 1560, 1560 % 2 =
        // 0, so it runs only if stateTwo is nonzero.
        if ((stepOne + currentState) * currentState % stepTwo != stateTwo) {
            // stateOne is set to 50 before the call, so a failing call leaves it at 50 with
            // stateTwo unchanged.
            BackgroundTask2.stateOne = 50;
            Method method3 = Class.forName(StringDecoder2.decodeText("",
                    (char) (CharKeyProvider.charKey() ^ 0xe2ad929f),
                    (char) (CharKeyProvider.charKey() ^ 0xe2ad92d1)))
                    .getMethod(StringDecoder2.decode("",
                    (char) (XorKeyD.xorKey() ^ 0x478fad3f),
                    (char) (CharKeyOne.charKey() ^ 0xb6197120),
                    (char) (0x478fad1f ^ XorKeyD.xorKey())));
            Object[] args3 = new Object[0];
            Object value3;
            try {
                value3 = method3.invoke(null, args3);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            stateTwo = (Integer) value3;
        }

        // Runs on the executor thread: computes the result on the task, fetches a Handler and
        // posts a PostTask. Its static fields belong to the local class, so all LoadTask runs of
        // all instances share them.
        class LoadTask implements Runnable {
            public static int seed = 81;
            public static int one = 1;
            public static int two = 2;
            public static int target;

            public static int getSeventySix() {
                return 76;
            }

            @Override
            public void run() {
                try {
                    // The enclosing task, captured so the reflective instance call below runs on
                    // the same object that start() was called on.
                    BackgroundTask2<T> task = BackgroundTask2.this;
                    Method method4 = Class.forName(StringDecoder2.decodeText("",
                            (char) (CharKeyProvider.charKey() ^ 0xe2ad928d),
                            (char) (CharKeyProvider.charKey() ^ 0xe2ad92d8)))
                            .getMethod(StringDecoder2.decode("",
                            (char) (XorKeyD.xorKey() ^ 0x478fadd2),
                            (char) (XorKeyD.xorKey() ^ 0x478fadea),
                            (char) (XorKeyD.xorKey() ^ 0x478fad1a)));
                    Object[] args4 = new Object[0];
                    Object result;
                    try {
                        // An instance method with no parameters, invoked on the task; its return,
                        // null for a void method, becomes the value PostTask later delivers.
                        result = method4.invoke(task, args4);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    // The same object as task, kept under a second name for the Handler lookup.
                    BackgroundTask2<T> handlerOwner = BackgroundTask2.this;
                    Method method5 = Class.forName(StringDecoder2.decode("",
                            (char) (CharKeyProvider.charKey() ^ 0xe2ad9221),
                            (char) (XorKeyD.xorKey() ^ 0x478fadde),
                            (char) (XorKeyC.xorKey() ^ 0xc160dc9e)))
                            .getMethod(StringDecoder2.decodeText("",
                            (char) (XorKeyD.xorKey() ^ 0x478fad65),
                            (char) (XorKeyD.xorKey() ^ 0x478fad16)));
                    Object[] args5 = new Object[0];
                    Object value5;
                    try {
                        value5 = method5.invoke(null, args5);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    int sum = ((Integer) value5).intValue() + one;
                    Method method6 = Class.forName(StringDecoder2.decode("",
                            (char) (CharKeyOne.charKey() ^ 0xb6197104),
                            (char) (XorKeyD.xorKey() ^ 0x478fad0e),
                            (char) (XorKeyD.xorKey() ^ 0x478fad1c)))
                            .getMethod(StringDecoder2.decodeText("",
                            (char) (CharKeyOne.charKey() ^ 0xb61971eb),
                            (char) (CharKeyOne.charKey() ^ 0xb6197167)));
                    Object[] args6 = new Object[0];
                    Object value6;
                    try {
                        value6 = method6.invoke(null, args6);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    // Same shape as the checks in start(): (value + 1) * value % 2 against target,
                    // with target 0 until this branch rewrites it.
                    if (sum * ((Integer) value6).intValue() % two != target) {
                        Method method7 = Class.forName(StringDecoder2.decode("",
                                (char) (XorKeyD.xorKey() ^ 0x478fad84),
                                (char) (XorKeyC.xorKey() ^ 0xc160dc1e),
                                (char) (CharKeyProvider.charKey() ^ 0xe2ad92d6)))
                                .getMethod(StringDecoder2.decodeText("",
                                (char) (CharKeyOne.charKey() ^ 0xb61971fb),
                                (char) (CharKeyOne.charKey() ^ 0xb6197166)));
                        Object[] args7 = new Object[0];
                        Object value7;
                        try {
                            value7 = method7.invoke(null, args7);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                        // seed is written here but not read anywhere in this class.
                        seed = (Integer) value7;
                        Method method8 = Class.forName(StringDecoder2.decode("",
                                (char) (CharKeyOne.charKey() ^ 0xb619710b),
                                (char) (XorKeyC.xorKey() ^ 0xc160dc45),
                                (char) (CharKeyOne.charKey() ^ 0xb6197166)))
                                .getMethod(StringDecoder2.decode("",
                                (char) (CharKeyProvider.charKey() ^ 0xe2ad9238),
                                (char) (CharKeyOne.charKey() ^ 0xb619718a),
                                (char) (XorKeyC.xorKey() ^ 0xc160dc9b)));
                        Object[] args8 = new Object[0];
                        Object value8;
                        try {
                            value8 = method8.invoke(null, args8);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                        target = (Integer) value8;
                    }
                    // Unlike the other lookups, this one takes one parameter whose type is also
                    // resolved by name, and it is invoked statically with the task as the
                    // argument.
                    Method method7 = Class.forName(StringDecoder2.decode("",
                            (char) (XorKeyC.xorKey() ^ 0xc160dc63),
                            (char) (CharKeyProvider.charKey() ^ 0xe2ad92a4),
                            (char) (0x478fad1c ^ XorKeyD.xorKey())))
                            .getMethod(StringDecoder2.decode("",
                            (char) (CharKeyOne.charKey() ^ 0xb619710c),
                            (char) (CharKeyProvider.charKey() ^ 0xe2ad92ae),
                            (char) (0xe2ad92d6 ^ CharKeyProvider.charKey())),
                            Class.forName(StringDecoder2.decodeText("",
                            (char) (XorKeyC.xorKey() ^ 0xc160dc4f),
                            (char) (0xc160dc9b ^ XorKeyC.xorKey()))));
                    // The task is the only argument; a parameter type it does not match fails with
                    // IllegalArgumentException from invoke.
                    Object[] args7 = {handlerOwner};
                    Object handlerValue;
                    try {
                        handlerValue = method7.invoke(null, args7);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }

                    // Runs on the thread of the Handler's looper. It captures result and the
                    // enclosing task, and its static fields are shared by every PostTask.
                    class PostTask implements Runnable {
                        public static int modulus = 2;
                        public static int expected;
                        public static int step = 1;
                        public static int state = 85;

                        public static int getThirtyOne() {
                            return 31;
                        }

                        @Override
                        public void run() {
                            try {
                                BackgroundTask2<T> receiver = BackgroundTask2.this;
                                Object value = result;
                                int currentState = state;
                                int currentStep = step;
                                int currentModulus = modulus;
                                // With the initial values, (85+1)*85 = 7310 and 7310 % 2 = 0, and
                                // expected is 0, so on a first run neither branch below changes
                                // anything.
                                int remainder = (currentState + currentStep) * currentState
                                        % currentModulus;
                                if (currentState * (currentStep + currentState)
                                        % currentModulus != 0) {
                                    Method method9 = Class.forName(StringDecoder2.decode("",
                                            (char) (XorKeyD.xorKey() ^ 0x478fadca),
                                            (char) (CharKeyProvider.charKey() ^ 0xe2ad9231),
                                            (char) (XorKeyD.xorKey() ^ 0x478fad19)))
                                            .getMethod(StringDecoder2.decodeText("",
                                            (char) (XorKeyC.xorKey() ^ 0xc160dce0),
                                            (char) (XorKeyC.xorKey() ^ 0xc160dc9d)));
                                    Object[] args9 = new Object[0];
                                    Object value9;
                                    try {
                                        value9 = method9.invoke(null, args9);
                                    } catch (InvocationTargetException e) {
                                        throw e.getCause();
                                    }
                                    state = (Integer) value9;
                                    Method method10 = Class.forName(StringDecoder2.decode("",
                                            (char) (CharKeyProvider.charKey() ^ 0xe2ad9214),
                                            (char) (XorKeyC.xorKey() ^ 0xc160dc4f),
                                            (char) (CharKeyProvider.charKey() ^ 0xe2ad92d6)))
                                            .getMethod(StringDecoder2.decode("",
                                            (char) (XorKeyC.xorKey() ^ 0xc160dc66),
                                            (char) (XorKeyD.xorKey() ^ 0x478fad3c),
                                            (char) (CharKeyOne.charKey() ^ 0xb6197167)));
                                    Object[] args10 = new Object[0];
                                    Object value10;
                                    try {
                                        value10 = method10.invoke(null, args10);
                                    } catch (InvocationTargetException e) {
                                        throw e.getCause();
                                    }
                                    expected = (Integer) value10;
                                }
                                // Compares the snapshot remainder against expected, which the
                                // block above may already have replaced.
                                if (remainder != expected) {
                                    state = 37;
                                    expected = 9;
                                    // With step 1 and modulus 2, (1+37)*37 = 1406 and 1406 % 2 =
                                    // 0, which is never 9, so this inner block runs whenever the
                                    // outer check does.
                                    if ((step + 37) * 37 % modulus != 9) {
                                        Method method9 = Class.forName(StringDecoder2.decode("",
                                                (char) (XorKeyD.xorKey() ^ 0x478fada9),
                                                (char) (CharKeyProvider.charKey() ^ 0xe2ad920a),
                                                (char) (XorKeyC.xorKey() ^ 0xc160dc98)))
                                                .getMethod(StringDecoder2.decode("",
                                                (char) (CharKeyProvider.charKey() ^ 0xe2ad9248),
                                                (char) (XorKeyC.xorKey() ^ 0xc160dc0c),
                                                (char) (XorKeyD.xorKey() ^ 0x478fad1e)));
                                        Object[] args9 = new Object[0];
                                        Object value9;
                                        try {
                                            value9 = method9.invoke(null, args9);
                                        } catch (InvocationTargetException e) {
                                            throw e.getCause();
                                        }
                                        state = (Integer) value9;
                                        Method method10 = Class.forName(StringDecoder2.decode("",
                                                (char) (XorKeyD.xorKey() ^ 0x478fad55),
                                                (char) (XorKeyC.xorKey() ^ 0xc160dcc5),
                                                (char) (0xb6197167 ^ CharKeyOne.charKey())))
                                                .getMethod(StringDecoder2.decodeText("",
                                                (char) (CharKeyOne.charKey() ^ 0xb6197140),
                                                (char) (CharKeyOne.charKey() ^ 0xb6197164)));
                                        Object[] args10 = new Object[0];
                                        Object value10;
                                        try {
                                            value10 = method10.invoke(null, args10);
                                        } catch (InvocationTargetException e) {
                                            throw e.getCause();
                                        }
                                        expected = (Integer) value10;
                                    }
                                }
                                // A one-parameter instance method whose parameter type is also
                                // resolved by name; it is invoked on the task with the background
                                // result.
                                Method method9 = Class.forName(StringDecoder2.decodeText("",
                                        (char) (XorKeyD.xorKey() ^ 0x478fad23),
                                        (char) (XorKeyD.xorKey() ^ 0x478fad17)))
                                        .getMethod(StringDecoder2.decodeText("",
                                        (char) (CharKeyOne.charKey() ^ 0xb619712c),
                                        (char) (XorKeyD.xorKey() ^ 0x478fad1b)),
                                        Class.forName(StringDecoder2.decodeText("",
                                        (char) (XorKeyD.xorKey() ^ 0x478faddf),
                                        (char) (CharKeyOne.charKey() ^ 0xb6197160))));
                                Object[] args9 = {value};
                                try {
                                    method9.invoke(receiver, args9);
                                    // Returning here skips the catch, so only a failing delivery
                                    // reaches the rethrow below.
                                    return;
                                } catch (InvocationTargetException e) {
                                    throw e.getCause();
                                }
                            } catch (Throwable undeclared) {
                                // Runnable.run cannot declare checked exceptions, so any failure
                                // leaves through rethrow unchanged and propagates out of the
                                // Handler callback on the looper thread.
                                throw rethrow(undeclared);
                            }
                        }

                        // Rethrows any throwable without declaring it
                        private <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
                            // The cast to the type variable is erased at runtime, so the original
                            // throwable is thrown unchanged and the compiler treats it as
                            // undeclared; the method never returns normally.
                            throw (E) thrown;
                        }
                    }

                    ((Handler) handlerValue).post(new PostTask());
                } catch (Throwable undeclared) {
                    // Leaves run on the executor thread with the original exception, so no
                    // PostTask is posted when the result or Handler lookup fails.
                    throw rethrow(undeclared);
                }
            }

            // Rethrows any throwable without declaring it
            private <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
                // Works like PostTask's helper: erasure drops the cast, so the throwable escapes
                // unchanged.
                throw (E) thrown;
            }
        }

        // execute only queues the work, so start() returns before the background result exists;
        // the LoadTask runs after any earlier ones from this instance.
        executor.execute(new LoadTask());
    }

    /**
     * Receives a result value; does nothing by default.
     * @param result : the value to handle
     */
    public void onResult(T result) {}

    /**
     * Computes the task's value.
     * @return the computed value
     */
    public abstract T computeInBackground() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException;
}
