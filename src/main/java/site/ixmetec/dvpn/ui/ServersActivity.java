/*
 * Shows the server list screen from state placed in static fields before the screen starts.
 * setServerLists stores the list, the current selection and the caller, which must implement
 * NavItemClickListener. setLoadedNativeAd stores an optional native ad with its style. onCreate
 * builds a recycler adapter from those fields and shows the ad template only when an ad is stored.
 * A navigation click is passed to the stored caller and then this screen closes, so the launching
 * activity handles the choice.
 */
package site.ixmetec.dvpn.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;

import site.ixmetec.dvpn.R;
import site.ixmetec.dvpn.adapter.ServerListRVAdapter;
import site.ixmetec.dvpn.interfaces.NavItemClickListener;
import site.ixmetec.dvpn.model.Server;
import site.ixmetec.dvpn.utils.SharedPreference;

public class ServersActivity extends AppCompatActivity implements NavItemClickListener {
    /**
     * These fields are static, so values given to the static setters are still there when onCreate
     * runs in a new instance, and they stay until replaced.
     */
    private static ArrayList<Server> serverLists;
    private static Server selectedServer;
    private static NavItemClickListener navItemClickListener;
    private static NativeTemplateStyle nativeTemplateStyle;
    private static NativeAd nativeAd;
    private SharedPreference preference;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servers);

        RecyclerView serverListRv = findViewById(R.id.serverListRv);
        serverListRv.setHasFixedSize(true);
        serverListRv.setLayoutManager(new LinearLayoutManager(this));
        // The adapter takes whatever list and selection the static setters left, so setServerLists
        // must run before this screen starts or the adapter receives null.
        ServerListRVAdapter serverListAdapter = new ServerListRVAdapter(this, serverLists, selectedServer);
        serverListRv.setAdapter(serverListAdapter);

        TemplateView template = findViewById(R.id.aad_template);
        preference = new SharedPreference(this);
        selectedServer = preference.getServer();
        // A null ad hides the template with GONE, so the layout leaves no empty space for it.
        if (nativeAd == null) template.setVisibility(View.GONE);
        else {
            template.setVisibility(View.VISIBLE);
            template.setNativeAd(nativeAd);
            template.setStyles(nativeTemplateStyle);
        }
        findViewById(R.id.arrow_back).setOnClickListener(v -> finish());
    }

    public static void setLoadedNativeAd(NativeAd nativeAdd, NativeTemplateStyle nativeTemplateStyles) {
        nativeAd = nativeAdd;
        nativeTemplateStyle = nativeTemplateStyles;
    }


    public static void setServerLists(Context context, ArrayList<Server> serverList, Server selected) {
        serverLists = serverList;
        selectedServer = selected;
        // The cast throws ClassCastException when the context does not implement
        // NavItemClickListener.
        navItemClickListener = (NavItemClickListener) context;
    }

    @Override
    public void onNavClickedItem(int id) {
        // The id is passed on first and the screen is finished after, so the caller handles the
        // click while this screen closes.
        navItemClickListener.onNavClickedItem(id);
        finish();
    }

    public static void setNewSelectedServer(Server server) {
        ServersActivity.selectedServer = server;
    }
}
