/*
 * Runs four countdown timers, one per key-exchange step: send request, send response, receive ack
 * and confirm. When a timer fires, it passes the step and a timestamp to a listener. init must be
 * called first, because the timers are null until then. A schedule call starts that step's timer
 * and throws if the timer is already running, while a cancel call stops the timer only if it is
 * running. The session itself is every timer's callback, so onResult unwraps each fired value for
 * the listener.
 */
package app.keystore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyExchangeSession implements Callback2<TimestampedValue<KeyExchangeStep>> {

   private CountdownTimer<TimestampedValue<KeyExchangeStep>> timer1;
   private CountdownTimer<TimestampedValue<KeyExchangeStep>> timer2;
   private CountdownTimer<TimestampedValue<KeyExchangeStep>> timer3;
   private CountdownTimer<TimestampedValue<KeyExchangeStep>> timer4;

   private Callback2<KeyExchangeStep> listener;
   private static final Logger LOGGER = LoggerFactory.getLogger(KeyExchangeSession.class);


   /**
    * Checking isRunning first makes cancelling an idle step do nothing, so the cancel methods can
    * be called in any state.
    */
   private static void cancelTimer(CountdownTimer<TimestampedValue<KeyExchangeStep>> timer, KeyExchangeStep step) {
      if (timer.isRunning()) {
         String label = step.label;
         timer.cancel();
      }
   }

   /**
    * The scheduled value pairs the step with the timer's remaining milliseconds, and onResult
    * later hands that number to the listener as the timestamp.
    */
   private static void scheduleTimer(CountdownTimer<TimestampedValue<KeyExchangeStep>> timer, KeyExchangeStep step) {
      if (!timer.isRunning()) {
         TimestampedValue<KeyExchangeStep> value = new TimestampedValue<>(step, timer.remainingMillis());
         Object[] logArgs = {step.label, value.hashCode(), timer.remainingMillis()};
         timer.schedule(value);
      } else {
         // A second schedule while the timer is still running is refused: the step label plus
         // decoded text becomes the ChunkException message.
         throw new ChunkException(step.label + StringDecoder2.decode("", (char) (CharKeySourceC.nextKey() ^ 0xc160dcc1), (char) (CharKeySource.nextKey() ^ 0xe2ad927d), (char) (CharKeySourceC.nextKey() ^ 0xc160dc99)), true);
      }
   }

   public synchronized void cancelConfirm() {
      cancelTimer(this.timer4, KeyExchangeStep.CONFIRM);
   }

   /**
    * All four timers share the device handle and call back into this object; the timeouts map in
    * order to request, response, ack and confirm.
    */
   public void init(BleDeviceHandle handle, Callback2<KeyExchangeStep> listener, long timeout1, long timeout2, long timeout3, long timeout4) {
      this.listener = listener;
      this.timer1 = new CountdownTimer<>(handle, this, timeout1, true);
      this.timer2 = new CountdownTimer<>(handle, this, timeout2, true);
      this.timer3 = new CountdownTimer<>(handle, this, timeout3, true);
      this.timer4 = new CountdownTimer<>(handle, this, timeout4, true);
   }

   /**
    * The schedule and cancel methods are synchronized, so the isRunning check and the following
    * schedule or cancel cannot interleave with another thread's call.
    */
   public synchronized void scheduleSendRequest() {
      scheduleTimer(this.timer1, KeyExchangeStep.SEND_REQUEST);
   }

   public synchronized void cancelSendRequest() {
      cancelTimer(this.timer1, KeyExchangeStep.SEND_REQUEST);
   }

   public synchronized void scheduleSendResponse() {
      scheduleTimer(this.timer2, KeyExchangeStep.SEND_RESPONSE);
   }

   public synchronized void cancelSendResponse() {
      cancelTimer(this.timer2, KeyExchangeStep.SEND_RESPONSE);
   }

   public synchronized void scheduleReceiveAck() {
      scheduleTimer(this.timer3, KeyExchangeStep.RECEIVE_ACK);
   }

   public synchronized void scheduleConfirm() {
      scheduleTimer(this.timer4, KeyExchangeStep.CONFIRM);
   }

   @Override
   public void onResult(TimestampedValue<KeyExchangeStep> value) {
      listener.accept(value.getValue(), value.getTimestamp());
   }

   public synchronized void cancelReceiveAck() {
      cancelTimer(this.timer3, KeyExchangeStep.RECEIVE_ACK);
   }

   /**
    * This is usable at any point after init, since each cancel skips timers that are not running.
    */
   public synchronized void cancelAll() {
      cancelReceiveAck();
      cancelConfirm();
      cancelSendRequest();
      cancelSendResponse();
   }

   public interface Callback2<T> {
      void accept(T value, long timestamp);
   }
}
