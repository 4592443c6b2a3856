/*
 * Shows servers as rows with country name, flag and signal images, and highlights the row whose
 * ovpn value equals that of the selected server. Tapping a row reports its position to the hosting
 * context, makes that row's server the selected one and rebinds every row so the highlight moves.
 */
package site.ixmetec.dvpn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import site.ixmetec.dvpn.R;
import site.ixmetec.dvpn.interfaces.NavItemClickListener;
import site.ixmetec.dvpn.model.Server;

public class ServerListRVAdapter extends RecyclerView.Adapter<ServerListRVAdapter.ServersViewHolder> {

    /**
     * Assigned from the caller, not copied, so the row count and contents follow that list.
     */
    private ArrayList<Server> serverLists;
    private Context mContext;
    /**
     * Must be non-null with a non-null ovpn, because onBindViewHolder calls equals on it for every
     * row.
     */
    private Server selectedServer;
    private NavItemClickListener listener;

    public ServerListRVAdapter(Context context, ArrayList<Server> serverLists , Server selectedServer) {
        this.serverLists = serverLists;
        this.mContext = context;
        this.selectedServer = selectedServer;
        // The context must implement NavItemClickListener, otherwise this cast throws
        // ClassCastException during construction.
        this.listener = (NavItemClickListener) context;
    }

    @NonNull
    @Override
    public ServersViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.server_list_view, parent, false);
        return new ServersViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ServersViewHolder holder, int position) {

        // Selection is matched by ovpn value, not by object identity, so two servers with equal
        // ovpn strings are both highlighted.
        if (selectedServer.getOvpn().equals(serverLists.get(position).getOvpn())){
            holder.serverItemLayout.setBackgroundColor(mContext.getResources().getColor(R.color.colorOrangeGold));
        }
        else
            holder.serverItemLayout.setBackgroundColor(mContext.getResources().getColor(R.color.colorBlackGray));

        holder.serverCountry.setText(serverLists.get(position).getCountry());
        Glide.with(mContext).load(serverLists.get(position).getFlagUrl()).into(holder.serverIcon);
        Glide.with(mContext).load(serverLists.get(position).getSignalUrl()).into(holder.signalIcon);
        // position is captured at bind time; the listener is told first, then the selection
        // changes and notifyDataSetChanged rebinds all rows, e.g. tapping row 2 turns it gold and
        // the previously gold row gray.
        holder.serverItemLayout.setOnClickListener(view -> {
            listener.onNavClickedItem(position);
            selectedServer = serverLists.get(position);
            notifyDataSetChanged();
        });

    }

    @Override
    public int getItemCount() {
        return serverLists.size();
    }

    public static class ServersViewHolder extends RecyclerView.ViewHolder{

        LinearLayout serverItemLayout;
        ImageView serverIcon, signalIcon;
        TextView serverCountry;

        public ServersViewHolder(@NonNull View itemView) {
            super(itemView);

            serverItemLayout = itemView.findViewById(R.id.serverItemLayout);
            serverIcon = itemView.findViewById(R.id.iconImg);
            signalIcon = itemView.findViewById(R.id.signalImg);
            serverCountry = itemView.findViewById(R.id.countryTv);
        }
    }

}
