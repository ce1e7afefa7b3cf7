/*
 * Lists the user's chats in the current event, one row per chatmate. Each row shows the last
 * message, an unread badge computed with a count query at bind time, and an avatar. A chatmate id
 * of 0 is the general chat: it shows the event icon and a fixed title, with the app icon as
 * fallback. updateChat merges one changed chat into the list, and update() reloads all chats from
 * the Event.
 */
package pro.zensatro.cardif.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.squareup.picasso.Picasso;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.database.DatabaseManager;
import pro.zensatro.cardif.models.Chat;
import pro.zensatro.cardif.models.ChatMessage;
import pro.zensatro.cardif.models.Event;
import pro.zensatro.cardif.models.Member;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.zensaTroApp;
import pro.zensatro.cardif.utils.AvatarGenerator;
import pro.zensatro.cardif.utils.transformations.CircleTransform;

public class ChatsListViewAdapter extends BaseAdapter {

	private List<Chat> chats;
	private LayoutInflater inflater;
	private Context context;

	public ChatsListViewAdapter(Context context) {
		this.context = context;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int eventId = UnfoUser.getInstance(context).getCurrentEvent();
		int userId = UnfoUser.getInstance(context).getId();

		Event currentEvent = Event.getEvent(eventId);

		chats = currentEvent.getChats(userId);
	}

	/**
	 * Matches chats by chatmate id; a new chat is appended and the list re-sorted by Chat's
	 * natural order, while an existing one only gets its message text replaced and keeps its
	 * position.
	 */
	public void updateChat(Chat updatedChat) {
		Chat storeChat = null;

		for (Chat chat : chats) {
			if (chat.getChatmateId() == updatedChat.getChatmateId()) {
				storeChat = chat;
				break;
			}
		}

		if (storeChat == null) {
			chats.add(updatedChat);

			Collections.sort(chats);

			notifyDataSetChanged();
		} else {
			storeChat.setMessage(updatedChat.getMessage());

			notifyDataSetChanged();
		}

	}

	@Override
	public int getCount() {
		return chats.size();
	}

	@Override
	public Object getItem(int position) {
		return chats.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The chatmate id serves as the row id, so the general chat's row id is 0.
		return chats.get(position).getChatmateId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// All rows share one layout, so any non-null recycled view can reuse its holder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_chat, parent,
					false);

			holder = new ViewHolder();
			holder.textViewTitle = (TextView) convertView
					.findViewById(R.id.chat_title);
			holder.textViewLastMessage = (TextView) convertView
					.findViewById(R.id.chat_last_message);
			holder.textViewUnreadCount = (TextView) convertView
					.findViewById(R.id.chat_unread_count);
			holder.imageViewAvatar = (ImageView) convertView
					.findViewById(R.id.image_avatar);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Chat chat = chats.get(position);

		holder.textViewLastMessage.setText(chat.getMessage());

		try {
			int eventId = UnfoUser.getInstance(context).getCurrentEvent();
			int userId = UnfoUser.getInstance(context).getId();

			Dao<ChatMessage, Integer> chatMessagesDao = DatabaseManager.getInstance().getHelper().getChatMessageDao();

			QueryBuilder<ChatMessage, Integer> chatMessagesCountQueryBuilder = chatMessagesDao.queryBuilder();
			Where<ChatMessage, Integer> where = chatMessagesCountQueryBuilder.where();

			// For the general chat (chatmate 0) this counts unread messages sent to receiver 0 by
			// anyone except the user; for a private chat, unread messages from that chatmate to
			// the user. For example, 3 unread messages from chatmate 12 show a badge "3".
			if (chat.getChatmateId() == 0) {
				where.eq("eventId", eventId).
						and().
						not().eq("senderId", userId).
						and().
						eq("receiverId", 0).
						and().
						eq("isRead", false);
			} else {
				where.eq("eventId", eventId).
						and().
						eq("receiverId", userId).
						and().
						eq("senderId", chat.getChatmateId()).
						and().
						eq("isRead", false);
			}

			long count = chatMessagesCountQueryBuilder.countOf();

			// A count of 0 hides the badge; if the query throws, the badge keeps whatever state
			// the recycled row had.
			if (count == 0) {
				holder.textViewUnreadCount.setVisibility(View.GONE);
			} else {
				holder.textViewUnreadCount.setVisibility(View.VISIBLE);
				holder.textViewUnreadCount.setText(String.valueOf(count));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (chat.getChatmateId() == 0) {
			// When getBrendingEventId() is greater than 0, the alternate launcher icon is used as
			// the fallback image instead of the default one.
			int icon = zensaTroApp.getInstance().getBrendingEventId() > 0 ? R.drawable.ic_launcher_brending : R.drawable.zensatro_icon;

			// The fallback bitmap is decoded and cropped to a circle on every bind of the
			// general-chat row.
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), icon);
			Bitmap circleBitmap = Utils.getCircleBitmapForProfile(bitmap);

			Event currentEvent = Event.getEvent(UnfoUser.getInstance(context).getCurrentEvent());

			// The event's icon URL is loaded into a circle, and the circled app icon is shown
			// while loading and on error.
			Picasso.with(context)
					.load(currentEvent.getIcon())
					.transform(new CircleTransform())
					.placeholder(new BitmapDrawable(context.getResources(), circleBitmap)).error(new BitmapDrawable(context.getResources(), circleBitmap))
					.into(holder.imageViewAvatar);

			holder.textViewTitle.setText(context.getString(R.string.chats_general_title));
		} else {
			Member member = null;
			try {
				Dao<Member, Integer> memberDao = DatabaseManager
						.getInstance().getHelper().getMemberDao();

				member = memberDao.queryForId(chat.getChatmateId());
			} catch (Exception e) {
				e.printStackTrace();
			}

			// An unknown chatmate or a failed lookup gets a fixed title and the default image,
			// with no Picasso load; a load still pending for this recycled row is cancelled.
			if (member == null) {
				holder.textViewTitle.setText(R.string.chats_unknown_member);
				Picasso.with(context).cancelRequest(holder.imageViewAvatar);
				holder.imageViewAvatar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.emp_pers));
			} else {
				holder.textViewTitle.setText(member.getName());

				TextDrawable avatarDrawable = AvatarGenerator.getInstance(context).getAvatar(member, AvatarGenerator.SIZE_MEDIUM);

				Picasso.with(context).load(member.getAvatar())
						.transform(new CircleTransform())
						.placeholder(avatarDrawable).error(avatarDrawable)
						.into(holder.imageViewAvatar);
			}
		}

		return convertView;
	}

	/**
	 * Reloads every chat for the current event and user, dropping changes made by updateChat
	 * unless the Event returns them too.
	 */
	public void update() {
		int eventId = UnfoUser.getInstance(context).getCurrentEvent();
		int userId = UnfoUser.getInstance(context).getId();

		Event currentEvent = Event.getEvent(eventId);

		chats = currentEvent.getChats(userId);
		notifyDataSetChanged();
	}

	private static class ViewHolder {
		TextView textViewTitle;
		TextView textViewLastMessage;
		TextView textViewUnreadCount;
		ImageView imageViewAvatar;
	}
}
