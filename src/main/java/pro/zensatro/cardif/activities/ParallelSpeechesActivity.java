/*
 * Lists rows from ParallelSpeechesListViewAdapter for the speech id taken from the "id" extra (0
 * if absent) and opens SpeechActivity for a tapped row. onCreate only stores the id; the list is
 * built in onResume.
 */
package pro.zensatro.cardif.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.adapters.ParallelSpeechesListViewAdapter;

public class ParallelSpeechesActivity extends BaseActivity {

    private ListView listViewParallelSpeeches;
    private ActionBarDrawerToggle drawerToggle;
    private int speechId;
    private CharSequence title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.program_parallel_speeches));

        speechId = getIntent().getIntExtra("id", 0);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Because this runs on every resume, a new adapter is created each time the screen
        // returns, for example after coming back from SpeechActivity.
        initUI();
    }

    private void initUI() {
        listViewParallelSpeeches = (ListView)findViewById(R.id.list_parallel_speeches);
        listViewParallelSpeeches.setAdapter(new ParallelSpeechesListViewAdapter(this, speechId));
        listViewParallelSpeeches.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(ParallelSpeechesActivity.this, SpeechActivity.class);
                // The row id from the adapter is narrowed from long to int and sent as
                // SpeechActivity's "id" extra.
                intent.putExtra("id", (int) id);
                startActivity(intent);

            }
        });
    }

    @Override
    protected int getLayoutResource() { return R.layout.activity_parallel_speeches; }

    @Override
    public void setTitle(CharSequence title) {
        // Keeps the title in a field as well as showing it in the action bar.
        this.title = title;
        getSupportActionBar().setTitle(title);
    }

}
