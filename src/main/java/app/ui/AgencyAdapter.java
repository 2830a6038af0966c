/*
 * Binds a list of Agency objects to RecyclerView rows that show each agency's name. A row click is
 * handed to an AgencyListener through an AgencyRowClickListener built for that row. The row count
 * and each row's data are read straight from the list passed in, which the adapter holds by
 * reference.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import it.briderix.busuniversal.model.Agency;
import it.turutu.buslublin.R;

import java.util.List;

public final class AgencyAdapter extends RecyclerView.Adapter
{
    public AgencyAdapter ( List < Agency > agencies, AgencyListener listener ) {

        this.agencies = agencies;
        // agencyList refers to the same list object as agencies, not to a copy.
        agencyList = this.agencies;
        this.listener = listener;
    }

    public final List < Agency > agencies;
    public final List < Agency > agencyList;
    public AgencyListener listener;

    public int getItemCount ()
    {
        return agencies.size();
    }

    public void onBindViewHolder ( RecyclerView.ViewHolder holder, int position )
    {
        final AgencyHolder agencyHolder = (AgencyHolder) holder;

        final Agency agency = agencies.get ( position );

        // The listener field is read at bind time, so a listener assigned later only reaches rows
        // bound after that.
        AgencyListener agencyListener = listener;

        final TextView textView = (android.widget.TextView) agencyHolder.itemView.findViewById(it.briderix.busuniversal.R.id.agencyNameTV);
        textView.setText(agency.name);
        // The agency name also becomes the view's transition name, so a shared-element transition
        // can match this TextView.
        ViewCompat.setTransitionName((android.widget.TextView) agencyHolder.itemView.findViewById(it.briderix.busuniversal.R.id.agencyNameTV), agency.name);
        agencyHolder.itemView.setOnClickListener(new AgencyRowClickListener(agencyHolder, agencyListener, agency));


    }

    public RecyclerView.ViewHolder onCreateViewHolder ( ViewGroup parent, int viewType )
    {
        final View view = app.util.Extensions.inflate ( parent, R.layout.agency_item, false );
        return new AgencyHolder ( view );
    }

    public static final class AgencyHolder extends RecyclerView.ViewHolder {
        public AgencyHolder ( View view ) {
            super ( view );
        }
    }

    public interface AgencyListener {
        void onAgencyClick ( Agency agency, TextView agencyNameTV );
    }


}
