/*
 * Shows one plugin row in a drawer with a name, an icon and an on/off switch. Call setPlugin
 * before the name can be tapped, because tapping the name opens the settings of the stored plugin,
 * and the view's context must be an Activity for that cast. Flipping the switch asks the plugin
 * manager to change the state, and the switch is set back when the manager reports a different
 * result.
 */
package com.selnenix.cartunes.view;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.catalog.ProductEntry;
import com.selnenix.cartunes.catalog.ThemeCatalog;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.plugins.PluginManager;

public class PluginItemView extends LinearLayout {
    PluginManager pluginManager;
    Context context;
    TextView pluginName;
    SwitchCompat pluginToggle;
    ImageView pluginIcon;
    ProductEntry pluginItem;
    ThemeCatalog.PluginItem plugin;

    public PluginItemView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        pluginManager = CarTunesApp.getInstance(context).getPluginManager();
        this.setOrientation(HORIZONTAL);
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        inflate(context, R.layout.drawer_plugin, this);
        pluginName = (TextView) findViewById(R.id.plugin_name);
        pluginToggle = (SwitchCompat) findViewById(R.id.plugin_toggle);
        pluginIcon = (ImageView) findViewById(R.id.plugin_icon);
        pluginName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PluginManager.launchSettings((Activity) PluginItemView.this.context, plugin);
            }
        });
    }

    public void setPlugin(ProductEntry item) {
        this.pluginItem = item;
        // The product wrapped by the entry must be a ThemeCatalog.PluginItem, or this cast throws.
        plugin = (ThemeCatalog.PluginItem) item.getProduct();
        pluginName.setText(item.getDisplayName());
        pluginIcon.setImageResource(plugin.getIconRes());
        // The listener is removed while the stored state is applied, so binding a row does not
        // count as a user toggle and call setPluginEnabled.
        pluginToggle.setOnCheckedChangeListener(null);
        pluginToggle.setChecked(pluginManager.isPluginEnabled(plugin));
        pluginToggle.setOnCheckedChangeListener(checkedListener);
    }

    CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The manager returns the state it actually applied. If it refused the change, the
            // switch is moved to that value, which runs this listener once more with the matching
            // state.
            boolean actual = pluginManager.setPluginEnabled(plugin, isChecked, true);
            if (actual != isChecked)
                pluginToggle.setChecked(actual);
        }
    };
}
