/*
 * Builds round letter avatars for members, speakers and the current user. A lazily created
 * singleton prepares one TextDrawable builder per size up front. Each getAvatar overload reduces
 * its model to id, name and email and derives up to two initials. It then picks a color from the
 * id's last decimal digit and renders with the builder for the requested size. Every builder draws
 * white uppercase text in the default typeface, so only font size differs, and the tiny builder
 * also sets width and height.
 */
package pro.zensatro.cardif.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;

import com.amulyakhare.textdrawable.TextDrawable;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.models.Member;
import pro.zensatro.cardif.models.Speaker;
import pro.zensatro.cardif.models.UnfoUser;

public class AvatarGenerator {

    /**
     * Size codes accepted by getAvatar; any value not matched there, SIZE_DRAWER_AVATAR included,
     * falls through to the drawer builder.
     */
    public static final int SIZE_TINY = 2;
    public static final int SIZE_SMALL = 3;
    public static final int SIZE_MEDIUM = 4;
    public static final int SIZE_BIG = 5;

    public static final int SIZE_DRAWER_AVATAR = 7;

    /**
     * Volatile together with the double null check in getInstance makes other threads see a fully
     * constructed instance.
     */
    private static volatile AvatarGenerator instance;

    private Context context;
    private TextDrawable.IBuilder tinyDrawableBuilder;
    private TextDrawable.IBuilder smallDrawableBuilder;
    private TextDrawable.IBuilder drawerAvatarDrawableBuilder;
    private TextDrawable.IBuilder mediumDrawableBuilder;
    private TextDrawable.IBuilder bigDrawableBuilder;

    /**
     * The context from the first call is kept for the life of the process; contexts passed on
     * later calls are ignored.
     */
    public static AvatarGenerator getInstance(Context context) {
        if (instance == null) {
            synchronized (AvatarGenerator.class) {
                if (instance == null)
                    instance = new AvatarGenerator(context);
            }
        }
        return instance;
    }

    private AvatarGenerator(Context context) {
        this.context = context;

        // Only this builder fixes width and height, both to the notification icon dimension; the
        // other four set just the font size.
        tinyDrawableBuilder = TextDrawable.builder()
                .beginConfig()
                .width((int) context.getResources().getDimension(R.dimen.notification_icon_size))
                .height((int) context.getResources().getDimension(R.dimen.notification_icon_size))
                .textColor(Color.WHITE)
                .fontSize((int) context.getResources().getDimension(R.dimen.avatar_text_size_tiny))
                .useFont(Typeface.DEFAULT)
                .toUpperCase()
                .endConfig()
                .round();

        smallDrawableBuilder = TextDrawable.builder()
                .beginConfig()
                .textColor(Color.WHITE)
                .fontSize((int) context.getResources().getDimension(R.dimen.avatar_text_size_small))
                .useFont(Typeface.DEFAULT)
                .toUpperCase()
                .endConfig()
                .round();

        drawerAvatarDrawableBuilder = TextDrawable.builder()
                .beginConfig()
                .textColor(Color.WHITE)
                .fontSize((int) context.getResources().getDimension(R.dimen.avatar_text_size_drawer_avatar))
                .useFont(Typeface.DEFAULT)
                .toUpperCase()
                .endConfig()
                .round();

        mediumDrawableBuilder = TextDrawable.builder()
                .beginConfig()
                .textColor(Color.WHITE)
                .fontSize((int) context.getResources().getDimension(R.dimen.avatar_text_size_medium))
                .useFont(Typeface.DEFAULT)
                .toUpperCase()
                .endConfig()
                .round();

        bigDrawableBuilder = TextDrawable.builder()
                .beginConfig()
                .textColor(Color.WHITE)
                .fontSize((int) context.getResources().getDimension(R.dimen.avatar_text_size_big))
                .useFont(Typeface.DEFAULT)
                .toUpperCase()
                .endConfig()
                .round();
    }

    public TextDrawable getAvatar(Member member, int size) {
        return getAvatar(member.getId(), member.getName(), member.getEmail(), size);
    }

    public TextDrawable getAvatar(Speaker speaker, int size) {
        return getAvatar(speaker.getId(), speaker.getName(), speaker.getEmail(), size);
    }

    public TextDrawable getAvatar(UnfoUser user, int size) {
        return getAvatar(user.getId(), user.getName(), user.getEmail(), size);
    }

    /**
     * Initials rule: a blank name falls back to the first two characters of the email. A name with
     * no space gives its first two characters, or one if it is a single character. A name with a
     * space gives the first letter of each of its first two words, e.g. "anna maria lee" gives
     * "am", drawn as "AM". A blank name with an empty email leaves an empty label.
     */
    public TextDrawable getAvatar(int id, String name, String email, int size) {
        int color = getColorByPersonId(context, id);

        String nameLetters = "";
        if (name.trim().isEmpty()) {
            if (!email.isEmpty())
                nameLetters = email.substring(0, 2);
        } else if (!name.trim().contains(" ")) {
            if (name.trim().length() > 1)
                nameLetters = name.trim().substring(0, 2);
            else
                nameLetters = name.trim().substring(0, 1);
        } else {
            // Splitting on runs of whitespace keeps repeated spaces from producing empty words, so
            // words[1] is a real word.
            String[] words = name.trim().split("\\s+");
            nameLetters = words[0].substring(0, 1);
            nameLetters += words[1].substring(0, 1);
        }

        TextDrawable drawable;

        if (size == SIZE_SMALL)
            drawable = smallDrawableBuilder.build(nameLetters, color);
        else if (size == SIZE_MEDIUM)
            drawable = mediumDrawableBuilder.build(nameLetters, color);
        else if (size == SIZE_BIG)
            drawable = bigDrawableBuilder.build(nameLetters, color);
        else if (size == SIZE_TINY)
            drawable = tinyDrawableBuilder.build(nameLetters, color);
        else
            drawable = drawerAvatarDrawableBuilder.build(nameLetters, color);

        return drawable;
    }

    /**
     * Cycles through ten color resources by id % 10, e.g. id 23 picks avatar_text_color3, so the
     * same id always gets the same color. Java's remainder keeps the sign, so a negative id such
     * as -17 gives -7 and lands in default, color 0.
     */
    private int getColorByPersonId(Context context, int id) {
        int color;

        switch (id % 10) {
            case 0:
                color = ContextCompat.getColor(context, R.color.avatar_text_color0);
                break;
            case 1:
                color = ContextCompat.getColor(context, R.color.avatar_text_color1);
                break;
            case 2:
                color = ContextCompat.getColor(context, R.color.avatar_text_color2);
                break;
            case 3:
                color = ContextCompat.getColor(context, R.color.avatar_text_color3);
                break;
            case 4:
                color = ContextCompat.getColor(context, R.color.avatar_text_color4);
                break;
            case 5:
                color = ContextCompat.getColor(context, R.color.avatar_text_color5);
                break;
            case 6:
                color = ContextCompat.getColor(context, R.color.avatar_text_color6);
                break;
            case 7:
                color = ContextCompat.getColor(context, R.color.avatar_text_color7);
                break;
            case 8:
                color = ContextCompat.getColor(context, R.color.avatar_text_color8);
                break;
            case 9:
                color = ContextCompat.getColor(context, R.color.avatar_text_color9);
                break;
            default:
                color = ContextCompat.getColor(context, R.color.avatar_text_color0);
        }

        return color;
    }
}
