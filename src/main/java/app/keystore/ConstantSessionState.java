/*
 * Worker whose execute does nothing and whose isFinished always reports the value fixed at
 * construction.
 */
package app.keystore;

public class ConstantSessionState implements Worker {
    private final boolean finished;

    public ConstantSessionState(boolean finished) {
        this.finished = finished;
    }

    @Override
    public void execute() {
    }

    @Override
    public boolean isFinished() {
        return this.finished;
    }
}
