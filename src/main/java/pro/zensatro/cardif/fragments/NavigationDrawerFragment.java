/*
 * Builds the drawer panel from three parts: a header with the user's avatar and name, and two
 * menus rebuilt from NavigationMenuItem lists on every resume. A tap on the header opens the
 * profile for a logged-in user, whose id is above 0. Otherwise it starts the login dialog through
 * MainActivity. Event rows map to MainActivity.selectItem positions, while profile rows open
 * screens in the main content frame or log out. The highlighted row and the current event live in
 * the UnfoUser singleton, which the menu items and MainActivity read as well.
 */
package pro.zensatro.cardif.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.squareup.picasso.Picasso;

import java.util.List;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.activities.LoginDialogActivity;
import pro.zensatro.cardif.activities.MainActivity;
import pro.zensatro.cardif.activities.MyProfileActivity;
import pro.zensatro.cardif.adapters.NavigationMenuListViewAdapter;
import pro.zensatro.cardif.fragments.main.ChatsFragment;
import pro.zensatro.cardif.fragments.main.MembersFragment;
import pro.zensatro.cardif.fragments.main.SpeakersFragment;
import pro.zensatro.cardif.managers.ChatManager;
import pro.zensatro.cardif.models.NavigationMenuItem;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.notifications.InstanceIdHelper;
import pro.zensatro.cardif.utils.AvatarGenerator;
import pro.zensatro.cardif.utils.transformations.CircleTransform;
import pro.zensatro.cardif.zensaTroApp;

/**
 * The drawer panel of MainActivity: the user's header, the event menu and the user's menu, in one
 * scrolling column. MainActivity calls onResume when the drawer closes, which refreshes all three.
 */
public class NavigationDrawerFragment extends Fragment {
    /**
     * MainActivity's login request code: on success it joins the current event and reopens the
     * item that asked for the login.
     */
    private static final int REQUEST_LOGIN_OR_REGISTER = 41;
    /**
     * selectItem positions of the branded rows that follow the five event rows.
     */
    private static final int[] BRANDED_POSITIONS = {8, 9, 11};

    /**
     * Set in onCreateView and used by refresh, so refresh must not run before the view exists.
     */
    private ImageView imageViewAvatar;
    private TextView textViewName;
    private LinearLayout linearLayoutEventMenu, linearLayoutProfileMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        imageViewAvatar = (ImageView) view.findViewById(R.id.image_avatar);
        textViewName = (TextView) view.findViewById(R.id.text_name);
        linearLayoutEventMenu = (LinearLayout) view.findViewById(R.id.ll_event_menu);
        linearLayoutProfileMenu = (LinearLayout) view.findViewById(R.id.ll_profile_menu);

        view.findViewById(R.id.ll_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An id above 0 marks a logged-in user; 0 or below is a guest.
                if (UnfoUser.getInstance(getActivity()).getId() > 0) {
                    startActivity(new Intent(getActivity(), MyProfileActivity.class));
                } else {
                    // Started through the activity rather than the fragment, so the result and its
                    // request code reach MainActivity's onActivityResult unchanged.
                    getActivity().startActivityForResult(new Intent(getActivity(), LoginDialogActivity.class), REQUEST_LOGIN_OR_REGISTER);
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        UnfoUser user = UnfoUser.getInstance(getActivity());
        // Built first so that the same drawable serves as placeholder and error image while a
        // remote avatar loads.
        TextDrawable avatar = AvatarGenerator.getInstance(getActivity()).getAvatar(user, AvatarGenerator.SIZE_DRAWER_AVATAR);
        if (user.getAvatar().equals("")) {
            imageViewAvatar.setImageDrawable(avatar);
        } else {
            // CircleTransform crops the loaded picture into a circle to match the generated
            // avatar.
            Picasso.with(getActivity()).load(user.getAvatar()).transform(new CircleTransform())
                    .placeholder(avatar).error(avatar).into(imageViewAvatar);
        }
        // A guest sees the registration prompt instead of a name.
        if (user.getId() <= 0) {
            textViewName.setText(R.string.event_register_brending);
        } else {
            // An empty name falls back to the email.
            textViewName.setText(user.getName().equals("") ? user.getEmail() : user.getName());
        }

        fillMenu(linearLayoutEventMenu, NavigationMenuItem.getRegistredUserSelectedEventMenuItems(), true);
        fillMenu(linearLayoutProfileMenu, NavigationMenuItem.getRegistredUserProfileMenuItems(), false);
    }

    /**
     * Adds one row per item, drawn by NavigationMenuListViewAdapter.
     */
    private void fillMenu(LinearLayout linearLayout, final List<NavigationMenuItem> items, final boolean eventMenu) {
        NavigationMenuListViewAdapter adapter = new NavigationMenuListViewAdapter(getActivity(), items, eventMenu);
        // Clears rows from the previous refresh; without this, every resume would append a second
        // copy of the menu.
        linearLayout.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A final copy of the loop index, so each click listener keeps the index of its own
            // row.
            final int position = i;
            // Passing null asks the adapter for a new row instead of reusing one; the rows are not
            // recycled.
            View row = adapter.getView(i, null, linearLayout);
            row.setBackgroundResource(R.drawable.bg_image_button);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag given to fillMenu decides which handler gets the click and the
                    // row's index in its own list.
                    if (eventMenu)
                        selectEventItem(position, items.get(position));
                    else
                        selectProfileItem(items.get(position));
                }
            });
            linearLayout.addView(row);
        }
    }

    private void selectEventItem(int position, NavigationMenuItem item) {
        String title = item.getName(getActivity());
        // Rows 0 to 4 map one-to-one onto selectItem positions.
        if (position < 5) {
            getMainActivity().selectItem(position, title);
        } else {
            // Rows after the fifth are looked up in BRANDED_POSITIONS, so row 5 goes to position
            // 8, row 6 to 9 and row 7 to 11. Only rows 5 to 7 have a mapping.
            getMainActivity().selectItem(BRANDED_POSITIONS[position - 5], title);
            // Highlights the row rather than the selectItem position.
            UnfoUser.getInstance(getActivity()).setSelectedItem(position);
        }
    }

    private void selectProfileItem(NavigationMenuItem item) {
        String title = item.getName(getActivity());
        // Dispatches on the item's string resource id, so a profile item whose name id is not
        // listed only clears the highlight and closes the drawer.
        switch (item.getNameResId()) {
            case R.string.menu_my_program:
                // My programme goes through MainActivity's two-int selectItem at position 1 rather
                // than opening its own screen.
                getMainActivity().selectItem(1, 0);
                break;
            case R.string.label_speakers:
                showFragment(new SpeakersFragment(), title);
                break;
            case R.string.menu_members:
                showFragment(new MembersFragment(), title);
                break;
            case R.string.menu_chats:
                showFragment(new ChatsFragment(), title);
                break;
            case R.string.menu_logout:
                logout();
                // Returns early because logout closes the drawer and refreshes on its own; the
                // highlight reset below is skipped.
                return;
        }
        // No event row stays highlighted while a screen of this menu is shown.
        UnfoUser.getInstance(getActivity()).setSelectedItem(-1);
        // Runs for every case except logout.
        getMainActivity().closeDrawer();
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Puts the screen in the main content frame, as MainActivity.selectItem does.
     */
    private void showFragment(Fragment fragment, String title) {
        // The replace is committed without a back stack entry, so Back does not return to the
        // previous screen.
        getMainActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, fragment).commit();
        getMainActivity().setTitle(title);
    }

    private void logout() {
        // The user is cleared first; the steps after it depend on the guest state.
        UnfoUser.getInstance(getActivity()).exitUser();
        // MainActivity polls chats only for a logged-in user.
        ChatManager.getInstance(getActivity()).stopUpdating();
        // exitUser forgets the current event; a branded build stays in its event as a guest, since
        // its programme needs one.
        int brendingEventId = zensaTroApp.getInstance().getBrendingEventId();
        // An id above 0 marks a branded build.
        if (brendingEventId > 0)
            UnfoUser.getInstance(getActivity()).setCurrentEvent(brendingEventId);
        // Removes the device's push token in the background, so pushes for the old account stop.
        new InstanceIdHelper(getActivity()).deleteGcmTokeInBackground(getString(R.string.gcm_sender_id));
        // Reloads the event list as a guest.
        getMainActivity().loadEventsExitUser();
        getMainActivity().closeDrawer();
        // Shows the guest header and menus at once, without waiting for the next resume.
        refresh();
    }
}
