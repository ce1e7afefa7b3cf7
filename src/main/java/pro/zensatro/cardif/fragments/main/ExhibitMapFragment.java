/*
 * Shows a fixed web page inside a WebView with JavaScript enabled, plus a menu action that reloads
 * it. The address is set in onCreate and the WebView is configured in onCreateView. Loading goes
 * through update, which both view creation and the refresh action call, so every load first drops
 * the WebView cache.
 */
package pro.zensatro.cardif.fragments.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;
import android.widget.Toast;

import pro.zensatro.cardif.R;

public class ExhibitMapFragment extends Fragment {

    private WebView mapWebView;
    private String mapUrl;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The address is fixed per fragment instance, and onCreate runs before onCreateView, so
        // update always has it set.
        mapUrl = "https://events.example/goods/";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_exhibit_map, null);
        //region указание что фрагмент использует меню
        setHasOptionsMenu(true);
        //region Убрать спинер из Thoolbar
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        Spinner spinner = (Spinner) toolbar.findViewWithTag("spinner_hall");
        if (spinner != null) toolbar.removeView(spinner);
        //endregion
        //endregion
        mapWebView = (WebView) viewGroup.findViewById(R.id.exhibit_map_web_view);
        mapWebView.getSettings().setJavaScriptEnabled(true);
        mapWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors only produce a short toast with the WebView's description; no retry
                // is made and the page area is left as the WebView shows it.
                Toast.makeText(getContext(),description,Toast.LENGTH_SHORT).show();
            }
        });
        update();
        return viewGroup;
    }

    //region заполнение меню
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.exhibit_map, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    //endregion

    //region обработка нажатий на пункты меню
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh_map:
                update();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion

    private void update(){
        // clearCache(true) also removes cached files on disk, so a refresh fetches the page again
        // instead of reusing cached content.
        mapWebView.clearCache(true);
        mapWebView.loadUrl(mapUrl);
    }
}
