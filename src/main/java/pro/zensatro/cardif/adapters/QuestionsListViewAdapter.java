/*
 * Binds a list of questions to rows that show the text, the like count and a like icon, and turns
 * a tap on the icon into a like or unlike request sent through UnfoHTTPClient. When
 * getBrendingEventId() is positive and the current user has no positive id, the tapped question's
 * id and position are kept in fields and a login dialog opens under REQUEST_LOGIN_LIKE. The host
 * activity must pass its result to onActivityResult, which then sends the held request. The count
 * and icon change only after the server call completes, followed by notifyDataSetChanged.
 */
package pro.zensatro.cardif.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import pro.zensatro.cardif.AuthHelper;
import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.models.Question;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;
import pro.zensatro.cardif.zensaTroApp;

public class QuestionsListViewAdapter extends BaseAdapter {

    /**
     * Request code handed to the login dialog and checked in onActivityResult, so it must not
     * clash with other request codes the host activity handles.
     */
    public static final int REQUEST_LOGIN_LIKE = 91;

    private LayoutInflater inflater;

    private List<Question> questions;

    /**
     * Question id and list position held while the login dialog is open; only the most recent tap
     * is kept, so a second tap before login replaces the first.
     */
    private int likeQuestionId;

    private int likePosition;

    private Context context;

    public QuestionsListViewAdapter(Context context) {
        this.context  = context;
        this.inflater = LayoutInflater.from(context);
    }

    public QuestionsListViewAdapter(Context context, List<Question> questions) {
        this.context  = context;
        this.inflater = LayoutInflater.from(context);
        this.questions = questions;
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public Object getItem(int position) {
        return questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return questions.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Inflates and caches the three child views only for a new row; recycled rows reuse the
        // ViewHolder stored in the tag, so findViewById runs once per row view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_question, parent, false);

            holder = new ViewHolder();
            holder.textViewQuestion = (TextView) convertView.findViewById(R.id.textViewQuestion);
            holder.textViewLikesCount  = (TextView) convertView.findViewById(R.id.textViewLikesCount);
            holder.imageViewLike  = (ImageView) convertView.findViewById(R.id.imageViewLike);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textViewQuestion.setText(questions.get(position).getText());
        holder.textViewLikesCount.setText(Integer.toString(questions.get(position).getLikeCount()));


        // Both branches set the image because a recycled row may still show the previous
        // question's icon.
        if (questions.get(position).getMyLike()) {
            holder.imageViewLike.setImageResource(R.drawable.ic_like);
        } else {
            holder.imageViewLike.setImageResource(R.drawable.ic_not_like);
        }

        // A fresh listener is attached on every bind so a recycled row acts on its current
        // position rather than the one it was first built for.
        holder.imageViewLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (zensaTroApp.getInstance().getBrendingEventId() > 0) {
                    if (UnfoUser.getInstance(context).getId() > 0) {
                        likeQuestion(questions.get(position).getId(), position);
                    } else {
                        likeQuestionId = questions.get(position).getId();
                        likePosition = position;

                        // Hides the soft keyboard before the dialog appears; the cast requires the
                        // context to be an Activity, and any exception here is swallowed so the
                        // login dialog still opens.
                        try {
                            InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        } catch (Exception ex) {
                        }

                        AuthHelper.showLoginDialog(context, REQUEST_LOGIN_LIKE);
                    }
                } else {
                    likeQuestion(questions.get(position).getId(), position);
                }
            }
        });

        return convertView;
    }

    /**
     * Поставить лайк вопросу
     *
     * @param questionId идентификатор вопроса
     * @param position позиция вопроса в списке вопросов
     */
    private void likeQuestion(int questionId, final int position) {
        // Does nothing when Utils.isOnlineApp reports no connection; the cast means the adapter
        // must be built with a BaseActivity context.
        if (Utils.isOnlineApp((BaseActivity) context)) {
            // Toggles the current state: an already liked question sends 0 to unlike, otherwise 1
            // to like.
            final int like;
            if (questions.get(position).getMyLike()) {
                like = 0;
            } else {
                like = 1;
            }
            UnfoHTTPClient.getInstance().likeQuestion(
                    ((BaseActivity) context),
                    questionId,
                    like,
                    new VoidOperationCallback() {

                        @Override
                        protected void onCompleted() {
                            // Applies the change locally only after success: a question with 5
                            // likes that was not liked sends 1, then becomes liked with 6;
                            // unliking it sends 0 and brings it back to 5.
                            questions.get(position).setMyLike(like);
                            if(like == 1) {
                                questions.get(position).setLikeCount(questions.get(position).getLikeCount()+1);
                            } else {
                                questions.get(position).setLikeCount(questions.get(position).getLikeCount()-1);
                            }
                            notifyDataSetChanged();
                        }

                        @Override
                        protected void onError(Exception error) {}

                        // Server-reported errors are shown through the activity, while onError
                        // above leaves the row unchanged for other failures.
                        @Override
                        protected void onJsonError(APIError error) {
                            ((BaseActivity) context).showErrorMessage(error);
                        }
                    });
        }
    }


    private static class ViewHolder {
        TextView textViewQuestion;
        TextView textViewLikesCount;
        ImageView imageViewLike;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful login with the matching request code resends the held like; a
        // cancelled login drops it.
        if (requestCode == REQUEST_LOGIN_LIKE && resultCode == Activity.RESULT_OK) {
            likeQuestion(likeQuestionId, likePosition);
        }
    }
}
