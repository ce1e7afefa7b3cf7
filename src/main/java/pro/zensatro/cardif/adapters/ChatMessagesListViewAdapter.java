/*
 * Backs a sticky-header list of the messages exchanged with one chatmate in the current event. The
 * constructor and update() load the list from the current Event. getView picks the "mine" or
 * "other" row layout by comparing each message's sender with the user id. Each row looks up the
 * sender Member in the database for its avatar and name. getHeaderId maps each message's time to a
 * value so that neighbouring rows with the same value share one date header from getHeaderView.
 * addMessage appends a single message without reloading.
 */
package pro.zensatro.cardif.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.activities.MemberActivity;
import pro.zensatro.cardif.database.DatabaseManager;
import pro.zensatro.cardif.models.ChatMessage;
import pro.zensatro.cardif.models.Event;
import pro.zensatro.cardif.models.Member;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.utils.AvatarGenerator;
import pro.zensatro.cardif.utils.DateUtils;
import pro.zensatro.cardif.utils.transformations.CircleTransform;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ChatMessagesListViewAdapter extends BaseAdapter implements
		StickyListHeadersAdapter {

	private List<ChatMessage> chatMessages;
	private LayoutInflater inflater;
	private Context context;
	private int lastMessageId;
	private int chatmateId;

	private static final int ITEM_TYPE_MESSAGE_MINE = 1;
	private static final int ITEM_TYPE_MESSAGE_OTHER = 2;
	private static final int ITEM_TYPE_DIVIDER_DATE = 3;
	private static final int ITEM_TYPE_DIVIDER_NEW_MESSAGE = 4;

	/**
	 * Compared with each message's sender id to decide whether the row uses the "mine" layout.
	 */
	private int userId;

	public ChatMessagesListViewAdapter(Context context, int chatmateId,
			int userId) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The event id stored for the user in UnfoUser decides which event's conversation is
		// loaded.
		Event currentEvent = Event.getEvent(UnfoUser.getInstance(context).getCurrentEvent());

		this.chatmateId = chatmateId;
		this.userId = userId;

		chatMessages = currentEvent.getChatMessages(chatmateId, userId);
	}

	/**
	 * Counts only messages whose isTemp() is false, unlike getCount, which counts every row; for
	 * example, 5 messages of which 2 are temp give 3 here but 5 from getCount.
	 */
	public int getActualCount() {
		int count = 0;
		for (ChatMessage message : chatMessages) {
			if (!message.isTemp()) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Appends at the end without sorting, so the caller must add messages in time order or the
	 * date headers split; notifyDataSetChanged makes the list redraw.
	 */
	public void addMessage(ChatMessage message) {
		chatMessages.add(message);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return chatMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return chatMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return chatMessages.get(position).getId();
	}

	/**
	 * Overrides BaseAdapter's method; with userId 7, a message sent by 7 gets type 1 (mine) and
	 * any other sender gets type 2.
	 */
	public int getItemViewType(int position) {
		Object object = getItem(position);

		int itemType = 0;

		if (object instanceof ChatMessage) {
			ChatMessage message = (ChatMessage) object;
			if (message.getSenderId() == userId) {
				itemType = ITEM_TYPE_MESSAGE_MINE;
			} else {
				itemType = ITEM_TYPE_MESSAGE_OTHER;
			}
		} else {
			itemType = ITEM_TYPE_DIVIDER_DATE;
		}

		return itemType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int itemType = getItemViewType(position);

		MineMessageViewHolder mineMessageViewHolder;
		OtherMessageViewHolder otherMessageViewHolder;

		switch (itemType) {
		case ITEM_TYPE_MESSAGE_MINE:
			// A recycled row may have been built from the other layout, so it is reused only when
			// its tag holds the matching holder type; otherwise a fresh row is inflated.
			if (convertView == null || !(convertView.getTag() instanceof MineMessageViewHolder)) {
				convertView = inflater.inflate(R.layout.list_item_chat_message_mine, parent, false);

				mineMessageViewHolder = new MineMessageViewHolder();
				mineMessageViewHolder.textViewContent = (TextView) convertView.findViewById(R.id.chat_message_content);
				mineMessageViewHolder.textViewTime = (TextView) convertView.findViewById(R.id.chat_message_time);
				mineMessageViewHolder.imageViewAvatar = (ImageView) convertView.findViewById(R.id.chat_message_avatar);
				convertView.setTag(mineMessageViewHolder);
			} else {
				mineMessageViewHolder = (MineMessageViewHolder) convertView.getTag();
			}
			ChatMessage chatMessage = chatMessages.get(position);

			mineMessageViewHolder.textViewContent.setText(chatMessage.getMessage());
			SimpleDateFormat df = new SimpleDateFormat(DateUtils.DEFAULT_TIME_FORMAT);
			mineMessageViewHolder.textViewTime.setText(df.format(chatMessage.getTime()));

			Member member = null;

			// Looks up the sender by id; any exception is printed and leaves member null, in which
			// case no avatar load is started.
			try {
				Dao<Member, Integer> memberDao = DatabaseManager.getInstance().getHelper().getMemberDao();
				member = memberDao.queryForId(chatMessage.getSenderId());
			} catch (Exception e) {
				e.printStackTrace();
			}

			mineMessageViewHolder.imageViewAvatar.setVisibility(View.VISIBLE);

			if (member != null) {
				TextDrawable avatarDrawable = AvatarGenerator.getInstance(
						context).getAvatar(member, AvatarGenerator.SIZE_SMALL);
				// The generated letter avatar serves as both placeholder and error image, so a
				// missing or failing avatar URL still shows it, cropped to a circle.
				Picasso.with(context).load(member.getAvatar())
						.transform(new CircleTransform())
						.placeholder(avatarDrawable).error(avatarDrawable)
						.into(mineMessageViewHolder.imageViewAvatar);
			}

			mineMessageViewHolder.textViewContent.requestLayout();
			break;
		case ITEM_TYPE_MESSAGE_OTHER:
			ChatMessage incomingChatMessage = chatMessages.get(position);

			// Same tag-type check as for "mine" rows, because rows of both layouts are recycled
			// through one pool.
			if (convertView == null || !(convertView.getTag() instanceof OtherMessageViewHolder)) {
				convertView = inflater.inflate(R.layout.list_item_chat_message_other, parent, false);
				otherMessageViewHolder = new OtherMessageViewHolder();
				otherMessageViewHolder.textViewContent = (TextView) convertView.findViewById(R.id.chat_message_content);
				otherMessageViewHolder.textViewTime = (TextView) convertView.findViewById(R.id.chat_message_time);
				otherMessageViewHolder.textViewAuthor = (TextView) convertView.findViewById(R.id.chat_message_author_name);
				otherMessageViewHolder.imageViewAvatar = (ImageView) convertView.findViewById(R.id.chat_message_avatar);
				convertView.setTag(otherMessageViewHolder);
			} else {
				otherMessageViewHolder = (OtherMessageViewHolder) convertView.getTag();
			}

			otherMessageViewHolder.textViewContent.setText(incomingChatMessage.getMessage());
			SimpleDateFormat sdf = new SimpleDateFormat(DateUtils.DEFAULT_TIME_FORMAT);
			otherMessageViewHolder.textViewTime.setText(sdf.format(incomingChatMessage.getTime()));

			Member author = null;
			try {
				Dao<Member, Integer> memberDao = DatabaseManager.getInstance().getHelper().getMemberDao();
				author = memberDao.queryForId(incomingChatMessage.getSenderId());
			} catch (Exception e) {
				e.printStackTrace();
			}

			otherMessageViewHolder.textViewAuthor.setVisibility(View.VISIBLE);

			// An unknown sender, or a failed lookup, gets a fixed placeholder name instead of a
			// member name.
			if (author == null) {
				otherMessageViewHolder.textViewAuthor.setText("Неизвестный");
			} else {
				otherMessageViewHolder.textViewAuthor.setText(author.getName());
			}

			otherMessageViewHolder.imageViewAvatar.setVisibility(View.VISIBLE);

			if (author == null) {
				// Clears any listener left from a recycled row, so tapping an unknown author's
				// avatar does not open the previous member's profile.
				otherMessageViewHolder.imageViewAvatar.setOnClickListener(null);
				Picasso.with(context)
						.load(R.drawable.emp_pers)
						.into(otherMessageViewHolder.imageViewAvatar);
			} else {
				TextDrawable avatarDrawable = AvatarGenerator.getInstance(
						context).getAvatar(author, AvatarGenerator.SIZE_SMALL);

				// The member must be held in a final local so that the anonymous click listener
				// can capture it.
				final Member finalMember = author;

				otherMessageViewHolder.imageViewAvatar
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context,
										MemberActivity.class);
								// MemberActivity receives the member's id under the "id" extra.
								intent.putExtra("id", finalMember.getId());

								context.startActivity(intent);
							}
						});

				Picasso.with(context).load(author.getAvatar())
						.transform(new CircleTransform())
						.placeholder(avatarDrawable).error(avatarDrawable)
						.into(otherMessageViewHolder.imageViewAvatar);
			}

			otherMessageViewHolder.textViewContent.requestLayout();

			break;
		}

		return convertView;
	}

	/**
	 * Reads the user id fresh from UnfoUser instead of the field and replaces the whole list, so
	 * messages added only through addMessage are kept only if getChatMessages returns them.
	 */
	public void update() {
		int eventId = UnfoUser.getInstance(context).getCurrentEvent();
		int userId = UnfoUser.getInstance(context).getId();

		Event currentEvent = Event.getEvent(eventId);

		chatMessages = currentEvent.getChatMessages(chatmateId, userId);

		notifyDataSetChanged();
	}

	private static class MineMessageViewHolder {
		TextView textViewContent;
		TextView textViewTime;
		ImageView imageViewAvatar;

	}

	private static class OtherMessageViewHolder {
		TextView textViewContent;
		TextView textViewTime;
		ImageView imageViewAvatar;
		TextView textViewAuthor;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		DateHeaderViewHolder holder;
		if (convertView == null) {
			holder = new DateHeaderViewHolder();

			convertView = inflater.inflate(R.layout.list_chat_messages_header,
					parent, false);

			holder.text = (TextView) convertView
					.findViewById(R.id.chat_list_header);

			convertView.setTag(holder);
		} else {
			holder = (DateHeaderViewHolder) convertView.getTag();
		}

		// The header text comes from the time of the first message in the run of rows that share
		// this header id.
		ChatMessage message = chatMessages.get(position);

		String messageDateString = DateUtils.getChatMessageDateHeader(message
				.getTime());

		holder.text.setText(messageDateString);
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		ChatMessage message = chatMessages.get(position);
		return DateUtils.getDateTimestamp(message.getTime());
	}

	class DateHeaderViewHolder {
		TextView text;
	}
}
