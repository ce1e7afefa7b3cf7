/*
 * Maps the "speechspeaker" join table, which links speeches to speakers, through ORMLite.
 * setSpeechSpeakers replaces a speech's speakers: it always deletes the speech's existing rows,
 * then batch-inserts one row per speaker using the DAO from DatabaseManager. A null or empty list
 * therefore leaves the speech with no speakers. Exceptions from the delete or the inserts are
 * printed and not passed to the caller.
 */
package pro.zensatro.cardif.models.relations;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import pro.zensatro.cardif.database.DatabaseManager;
import pro.zensatro.cardif.models.Speaker;
import pro.zensatro.cardif.models.Speech;

@DatabaseTable(tableName = "speechspeaker")
public class SpeechSpeaker {

    public static final String SPEECH_ID_FIELD_NAME = "speech_id";
    public static final String SPEAKER_ID_FIELD_NAME = "speaker_id";

    /**
     * Generated by the database on insert.
     */
    @DatabaseField(generatedId = true)
    int id;

    /**
     * Foreign column that stores only the speech's id, and the link rows are selected by this
     * column.
     */
    @DatabaseField(columnName = SPEECH_ID_FIELD_NAME, foreign = true)
    Speech speech;

    @DatabaseField(columnName = SPEAKER_ID_FIELD_NAME, foreign = true)
    Speaker speaker;

    public static void setSpeechSpeakers(final Speech speech, final ArrayList<Speaker> speakers) {
        try {
            final Dao<SpeechSpeaker, Integer> speechSpeakerDao = DatabaseManager.getInstance().getHelper().getSpeechSpeakerDao();
            DeleteBuilder<SpeechSpeaker, Integer> deleteBuilder = speechSpeakerDao.deleteBuilder();
            // Selects all rows for this speech by its id. The delete runs before any check on the
            // list.
            deleteBuilder.where().eq(SPEECH_ID_FIELD_NAME, speech);
            deleteBuilder.prepare();
            deleteBuilder.delete();

            // When speakers is null, the inserts are skipped and the delete above has already
            // removed every link for the speech.
            if (speakers != null)
                speechSpeakerDao.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (Speaker speaker : speakers) {
                            speechSpeakerDao.create(new SpeechSpeaker(speech, speaker));
                        }
                        return null;
                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ORMLite uses this no-argument constructor when it reads rows into objects.
     */
    public SpeechSpeaker() {
    }

    public SpeechSpeaker(Speech speech, Speaker speaker) {
        this.speech = speech;
        this.speaker = speaker;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Speech getSpeech() {
        return speech;
    }

    public void setSpeech(Speech speech) {
        this.speech = speech;
    }

    public Speaker getSpeaker() {
        return speaker;
    }

    public void setSpeaker(Speaker speaker) {
        this.speaker = speaker;
    }

}
