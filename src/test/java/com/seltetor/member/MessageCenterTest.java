package com.seltetor.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltetor.AppStart;
import com.seltetor.R;
import com.seltetor.fragments.welcome.MessageFragment;
import com.seltetor.managers.MessageManager;
import com.seltetor.models.Message;
import com.seltetor.start.AppScreenBase;
import com.seltetor.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The message centre: the unread badge on the title bar, the list, mark all as read, delete. */
public class MessageCenterTest extends AppScreenBase {

    @Test
    public void messageCenterListsMarksReadAndDeletes() {
        Utils.saveSharePersistentBoolean(RuntimeEnvironment.getApplication(), "NOTIFICATION", true);
        start();
        AppStart.run(3000, () -> MessageManager.getManager().getMessages() != null && !MessageManager.getManager().getMessages().isEmpty());
        View badge = activity.getTitleBar().findViewById(R.id.title_menu_dot);
        View centreBadge = activity.getTitleBar().findViewById(R.id.title_message_center_dot);
        assertTrue(badge.getVisibility() == View.VISIBLE || centreBadge.getVisibility() == View.VISIBLE);

        MessageFragment centre = (MessageFragment) open("/message-center");
        assertEquals(2, centre.getAdapter().getCount());
        assertTrue(texts(centre, 0).contains("Welcome") && texts(centre, 1).contains("20% off massages today."));

        tap(view(R.id.mark_all_as_read), () -> !AppStart.backend.writes("/notifications/update-collection").isEmpty());
        assertEquals(1, AppStart.backend.writes("/notifications/update-collection").size());
        assertTrue(((Message) centre.getAdapter().getItem(1)).getIsRead());

        View row = centre.getAdapter().getView(0, null, (ViewGroup) view(R.id.list));
        tap(row.findViewById(R.id.click_remove), () -> !AppStart.backend.writes("/notifications/delete").isEmpty());
        assertEquals(1, centre.getAdapter().getCount());
        assertEquals("6f1c2a4e-1111-4a8b-9d2e-000000000001", AppStart.backend.writes("/notifications/delete").get(0).get("MessageGuid"));
    }

    private static String texts(MessageFragment centre, int row) {
        View view = centre.getAdapter().getView(row, null, null);
        return ((TextView) view.findViewById(R.id.message_title)).getText() + " " + ((TextView) view.findViewById(R.id.message_content)).getText();
    }
}
