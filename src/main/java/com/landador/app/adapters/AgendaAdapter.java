/*
 * Binds a list of events to rows of the invited_event layout and opens an event's detail screen
 * when its open button is tapped. Rows are recycled through a holder kept in the view's tag, and
 * each bind reattaches the click listener so it targets the event now shown.
 */
package com.landador.app.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.beans.Event;
import com.landador.app.fragments.events.EventDetailFragment;
import com.landador.app.utils.UtilsDate;

import java.util.List;

public class AgendaAdapter extends BaseAdapter {

    /**
     * Read directly on each bind, so changes to this list show after notifyDataSetChanged.
     */
    public List<Event> events;
    public MainActivity activity;

    public AgendaAdapter(MainActivity activity, List<Event> events) {
        this.activity = activity;
        this.events = events;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Event getItem(int i) {
        return events.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so rows are told apart only by position.
        return 0;
    }

    public static class AgendaViewHolder {
        public TextView title;
        public TextView date;
        public TextView place;

        public AgendaViewHolder(View view) {
            title = view.findViewById(R.id.event_title);
            place = view.findViewById(R.id.event_place);
            TextView time = view.findViewById(R.id.event_time);
            date = view.findViewById(R.id.event_date);
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        AgendaViewHolder holder;
        if (view == null) {
            // Inflated with no parent, so the first bind of a row creates the view and its holder;
            // recycled views reuse the holder from the tag.
            view = LayoutInflater.from(activity).inflate(R.layout.invited_event, null);
            holder = new AgendaViewHolder(view);
            view.setTag(holder);
        } else
            holder = (AgendaViewHolder) view.getTag();

        Event event = events.get(i);
        holder.title.setText(event.getName());
        holder.date.setText(UtilsDate.formateDate(event.getStartDate()));
        // The place is dereferenced without a check, so each event must carry a place.
        holder.place.setText(event.getPlace().getName());
        // Looked up on every bind and the listener replaced, so a recycled row never opens the
        // event it showed before.
        view.findViewById(R.id.open_event).setOnClickListener(v -> {
            Fragment fragment = new EventDetailFragment();
            Bundle bundle = new Bundle();
            // EventDetailFragment reads the event id from the "id_event" argument.
            bundle.putString("id_event", event.getId());
            fragment.setArguments(bundle);
            ((Application) activity.getApplication()).setRightFragment(activity, fragment,
                    R.id.fragment_container);
        });

        return view;
    }

}
