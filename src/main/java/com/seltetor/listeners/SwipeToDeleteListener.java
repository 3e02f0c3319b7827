/*
 * Touch listener for a message ListView whose rows slide 400 pixels sideways to show or hide a
 * removal control, or open the message on a tap. On touch down it finds the row under the finger
 * and marks its message read on the server. On touch up it compares the movement with the down
 * point to choose between sliding and tapping. Each row's tag is its index in MessageManager's
 * list, and the click_remove view's Boolean tag records whether the row is slid open. Returning
 * false leaves every event to the ListView too.
 */
package com.seltetor.listeners;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.seltetor.R;
import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.MessageManager;
import com.seltetor.models.Message;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.NotificationAPI;
import com.seltetor.utils.Utils;

public class SwipeToDeleteListener implements View.OnTouchListener {

    /**
     * Row found on the last touch down; touch up acts on this row even if the finger ended
     * elsewhere.
     */
    View view;
    float sFirstMotionX;
    float sLastMotionX;
    float sFirstMotionY;
    float sLastMotionY;
    int position;
    private ListView list;

    public SwipeToDeleteListener(ListView listView) {
        list = listView;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        float curX = event.getX();
        float curY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                sLastMotionX = curX;
                sLastMotionY = curY;
                if (view != null) {
                    // movedX is signed and negative for a leftward drag, while movedY is the
                    // absolute vertical drift.
                    int movedX = (int) (curX - sFirstMotionX);
                    int movedY = (int) Math.abs(curY - sFirstMotionY);
                    View moveableView = view.findViewById(R.id.click_remove);
                    if (moveableView != null) {
                        Boolean mStatus = ((Boolean) moveableView.getTag())
                                .booleanValue();
                        if (mStatus) {
                            // Open row: a rightward drag over 50 pixels slides it back and marks
                            // it closed, and shorter drags do nothing.
                            if (movedX > 50) {
                                view.scrollBy(-400, 0);
                                moveableView.setTag(false);
                            }
                        } else {
                            // Closed row: for example, down at x=300 and up at x=240 gives -60,
                            // below -50, so the row slides open. Any other horizontal result,
                            // including a long rightward drag, is treated as a possible tap.
                            if (movedX < -50) {
                                view.scrollBy(
                                        400,
                                        0);
                                moveableView.setTag(true);
                            } else {
                                int slop = ViewConfiguration.get(MainActivity.mainActivityInstance).getScaledTouchSlop();
                                Message message = (Message) MessageManager.getManager().getMessages().get((Integer)view.getTag());
                                //handle tap
                                if (movedY < slop) {
                                    if (message != null) {
                                        Utils.goToMessageCenterLink(message);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                sFirstMotionX = 0;
                sLastMotionX = 0;
                sFirstMotionY = 0;
                sLastMotionY = 0;
                sFirstMotionX = event.getX();
                sFirstMotionY = event.getY();
                position = list.pointToPosition((int) event.getX(), (int) event.getY());
                // pointToPosition gives an adapter position, so the first visible position is
                // subtracted to get the child index; a point on no row gives a negative index and
                // a null view.
                view = list.getChildAt(position - list.getFirstVisiblePosition());
                if (view != null && view.getTag() != null) {
                    // Read state is updated on every touch down, before the gesture is known, so
                    // even a slide marks the message read.
                    updateIsRead((Integer)view.getTag());
                }
                break;
        }
        return false;
    }

    /**
     * The flag is set locally before the request, so later touches skip the call even if it fails.
     * rowView is copied because view changes on the next touch down, and the success callback
     * greys that row and rebuilds the tab menu's toolbar items.
     */
    public void updateIsRead(int position) {
        Message message = (Message) MessageManager.getManager().getMessages().get(position);
        if (!message.getIsRead()) {
            message.setIsRead(true);

            final View rowView = view;
            NotificationAPI notificationAPI = new NotificationAPI(MainActivity.mainActivityInstance);
            DefaultHttpCallback httpCallback = new DefaultHttpCallback() {
                @Override
                public void onFailure(int statusCode, String message) {

                }

                @Override
                public void onSuccess(ModelResult response) {
                    View layout = rowView.findViewById(R.id.message_item_linear_layout);
                    layout.setBackgroundColor(Color.parseColor("#CDCDCD"));
                    if (MainActivity.mainActivityInstance.getTabMenu() != null) {
                        MainActivity.mainActivityInstance.getTabMenu().getToolbarItems(MainActivity.mainActivityInstance, true);
                    }
                }
            };
            notificationAPI.updateNotification(message, httpCallback);
        }
    }
}
