/*
 * Builds the lists of navigation menu entries. Each entry is a string resource id plus an optional
 * icon resource id, and both are resolved against a Context only when shown. The static factories
 * return fixed lists, with two exceptions: the selected-event list adds three entries when
 * zensaTroApp reports a branding event id above 0, and the profile list adds three when the user
 * id is above 0. getIcon loads the icon and tints it with the menu icon colour.
 */
package pro.zensatro.cardif.models;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.zensaTroApp;

public class NavigationMenuItem {
	/**
	 * String resource id; getName resolves it.
	 */
	private int nameResId;
	/**
	 * Drawable resource id. 0 means no icon, and getIcon then returns null.
	 */
	private int iconResId;

	/**
	 * Leaves both ids at 0, so setNameResId must be called before getName is used.
	 */
	public NavigationMenuItem() {

	}

	public NavigationMenuItem(int nameResId, int iconResId) {
		this.setNameResId(nameResId);
		this.setIconResId(iconResId);
	}

	/**
	 * Text-only entry: the icon id stays 0, so getIcon returns null.
	 */
	public NavigationMenuItem(int nameResId) {
		this.setNameResId(nameResId);
	}

    /**
     * Returns an empty list, as does the registered-user variant.
     */
    public static List<NavigationMenuItem> getUnregistredUserMenuItems(){
        List<NavigationMenuItem> menuItems = new ArrayList<>();

        return menuItems;
    }

    /**
     * Always returns an empty list.
     */
    public static List<NavigationMenuItem> getRegistredUserMenuItems(){
        List<NavigationMenuItem> menuItems = new ArrayList<>();

        return menuItems;
    }

    /**
     * Five entries are always present. Floor plan, exhibit map and city guide are added only when
     * getBrendingEventId() is above 0, so the list has either five or eight entries.
     */
    public static List<NavigationMenuItem> getRegistredUserSelectedEventMenuItems(){
        List<NavigationMenuItem> menuItems = new ArrayList<>();

        menuItems.add(new NavigationMenuItem(R.string.menu_program, R.drawable.ic_program));
        menuItems.add(new NavigationMenuItem(R.string.menu_advertising, R.drawable.ic_advertisting));
        menuItems.add(new NavigationMenuItem(R.string.menu_polling, R.drawable.ic_polling));
        menuItems.add(new NavigationMenuItem(R.string.menu_partners, R.drawable.ic_partners));
        menuItems.add(new NavigationMenuItem(R.string.menu_organizers, R.drawable.ic_organizers));
        if(zensaTroApp.getInstance().getBrendingEventId()>0){
            menuItems.add(new NavigationMenuItem(R.string.menu_floorplan, R.drawable.ic_floorplan));
            menuItems.add(new NavigationMenuItem(R.string.menu_exhibit_map, R.drawable.ic_exhibit_map));
            menuItems.add(new NavigationMenuItem(R.string.menu_city_guide_in, R.drawable.ic_city_guide));
        }

        return menuItems;
    }

    /**
     * Members, chats and log out are offered only to a logged-in user.
     */
    public static List<NavigationMenuItem> getRegistredUserProfileMenuItems(){
        // My program and speakers appear for every user.
        List<NavigationMenuItem> menuItems = new ArrayList<>();

        menuItems.add(new NavigationMenuItem(R.string.menu_my_program, R.drawable.ic_my_program));
        menuItems.add(new NavigationMenuItem(R.string.label_speakers, R.drawable.ic_speakers));
        if (UnfoUser.getInstance(zensaTroApp.getInstance()).getId() > 0) {
            menuItems.add(new NavigationMenuItem(R.string.menu_members, R.drawable.ic_members));
            menuItems.add(new NavigationMenuItem(R.string.menu_chats, R.drawable.ic_chats));
            menuItems.add(new NavigationMenuItem(R.string.menu_logout, R.drawable.ic_logout));
        }

        return menuItems;
    }

	public int getNameResId() {
		return nameResId;
	}

	public void setNameResId(int nameResId) {
		this.nameResId = nameResId;
	}

	/**
	 * Resolves the string on each call, so the text follows the Context's current locale and
	 * resources.
	 */
	public String getName(Context context) {
		return context.getString(this.nameResId);
	}

	public int getIconResId() {
		return iconResId;
	}

	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}

	/**
	 * A zero icon id returns null without touching resources, so callers must handle a null icon.
	 */
	public Drawable getIcon(Context context) {
		if (this.iconResId == 0)
			return null;
		else {
			Drawable icon = context.getResources().getDrawable(this.iconResId);
			// SRC_ATOP paints the item_menu_icon colour over the drawable but keeps its alpha, so
			// the icon's shape stays and only its colour changes.
			icon.setColorFilter(context.getResources().getColor(R.color.item_menu_icon), PorterDuff.Mode.SRC_ATOP);
			return icon;
		}
	}

}
