/*
 * Picks the next setup handler from an ordered list of handler sources. The constructor rejects an
 * empty list. After that, each nextHandler call walks the list from the start and takes the first
 * handler that is not finished.
 */
package app.keystore;

import java.util.Iterator;
import java.util.List;

public class ChainSelector implements SessionFactory2 {
    private final List<SessionFactory2> steps;

    public ChainSelector(List<SessionFactory2> steps) {
        // An empty list is rejected at construction, so nextHandler always has at least one step
        // to ask.
        if(steps.isEmpty()) {
            throw new IllegalStateException(StringDecoder2.decode("", (char)(0xe2ad9280 ^ CharKeySource.nextKeyChar()), (char)(0xe2ad9259 ^ CharKeySource.nextKeyChar()), (char)(0xc160dc9c ^ CharKeySourceC.nextKeyChar())));
        } else {
            this.steps = steps;
        }
    }

    /**
     * Asks each step in list order. It returns the first handler whose isFinished is false. If
     * every step's handler is finished, it returns the handler from the last step.
     */
    public SetupHandler nextHandler() {
        SetupHandler handler = null;
        Iterator iterator = this.steps.iterator();

        while(iterator.hasNext()) {
            SessionFactory2 step = (SessionFactory2)iterator.next();
            handler = step.nextHandler();
            if(!handler.isFinished()) {
                break;
            }
        }

        return handler;
    }
}
