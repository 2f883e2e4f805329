/*
 * Backs a list of messages with MessageView rows. getView creates a MessageView the first time a
 * row is needed and otherwise reuses the recycled one, then points it at the message for that
 * position and binds it.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.calendar.ui.MessageView;
import de.dorsatro.campusnet.models.Message;

import java.util.ArrayList;

public class MessagesAdapter extends BaseAdapter {
    private final Context context;
    private ArrayList<Message> messages = new ArrayList<>();

    public MessagesAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Message getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Stored by reference with no notify; the caller refreshes the list.
     */
    public void setMessages(ArrayList<Message> messages) {
        this.messages = messages;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageView mv;

        if (convertView == null) {
            mv = new MessageView(context, messages.get(position));
        } else {
            // Every row this adapter returns is a MessageView, so a recycled view can be cast
            // back.
            mv = (MessageView) convertView;
        }

        // Set again even on a freshly built view, so new and recycled rows take the same path
        // before bind.
        mv.setItem(messages.get(position));
        mv.bind();

        return mv;
    }
}
