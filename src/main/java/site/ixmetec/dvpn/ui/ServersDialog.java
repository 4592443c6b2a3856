/*
 * Wraps an AlertDialog that lists servers in a recycler view inside the right-navigation layout,
 * with an optional native ad. The constructor inflates the layout and creates the dialog once.
 * setServerLists can then swap in a fresh adapter any number of times. showServers applies the ad
 * state stored by setLoadedNativeAd each time it opens the dialog.
 */
package site.ixmetec.dvpn.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;

import site.ixmetec.dvpn.R;
import site.ixmetec.dvpn.adapter.ServerListRVAdapter;
import site.ixmetec.dvpn.model.Server;

public class ServersDialog {

    private AlertDialog alertDialog;
    private View serversDialogContent;
    private RecyclerView serverListRv;
    private final Activity activity;
    private NativeTemplateStyle nativeTemplateStyle;
    private NativeAd nativeAd;


    public ServersDialog(Activity activity) {
        this.activity = activity;
        initViews();
    }

    public void setLoadedNativeAd(NativeAd nativeAdd, NativeTemplateStyle templateStyle) {
        nativeAd = nativeAdd;
        nativeTemplateStyle = templateStyle;
    }

    /**
     * Only the constructor calls this, so the view and dialog fields are set before any public
     * method runs.
     */
    private void initViews() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        serversDialogContent = activity.getLayoutInflater().inflate(R.layout.layout_right_navigation, null);
        alertDialogBuilder.setView(serversDialogContent);
        alertDialogBuilder.setCancelable(true);
        serverListRv = serversDialogContent.findViewById(R.id.serverListRv);
        serverListRv.setHasFixedSize(true);
        serverListRv.setLayoutManager(new LinearLayoutManager(activity));
        alertDialog = alertDialogBuilder.create();
    }


    public void setServerLists(ArrayList<Server> serverList, Server selected) {
        // Each call makes a new adapter that replaces the old one, so calling this again shows a
        // changed list or selection.
        ServerListRVAdapter serverListAdapter = new ServerListRVAdapter(activity, serverList, selected);
        serverListRv.setAdapter(serverListAdapter);
    }

    public void showServers() {
        Log.e("ShowServers", "Called");
        TemplateView template = serversDialogContent.findViewById(R.id.aad_template);
        // The ad state is read here and not in setLoadedNativeAd, so an ad set while the dialog is
        // open appears only at the next showServers call.
        if (nativeAd == null) {
            template.setVisibility(View.GONE);
        } else {
            template.setVisibility(View.VISIBLE);
            template.setNativeAd(nativeAd);
            template.setStyles(nativeTemplateStyle);
        }
        alertDialog.show();
    }

    public void dismissDialog() {
        alertDialog.dismiss();
    }


}
