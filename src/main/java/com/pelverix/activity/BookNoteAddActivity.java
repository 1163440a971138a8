/*
 * Lets the user write a note on selected text and returns the saved note to the reader. The
 * selected text is shown as one list row, an input field takes the user's words, and the save
 * button stores the note. The Note arrives in the "data" extra; that same object is edited, saved
 * in the background and sent back under the same key.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookNoteDao;
import com.pelverix.model.Note;

import java.util.Collections;

/**
 * 写笔记（阅读界面选中文字后打开）：列出选中的文字，写下的话随笔记存进笔记表，存好后把笔记（"data"）交回阅读界面
 */
public class BookNoteAddActivity extends ReaderSubPageActivity {

    @Inject
    BookNoteDao bookNoteDao;

    private Note note;

    private EditText input;

    public static Intent createIntent(Context context, Note note) {
        Intent intent = new Intent(context, BookNoteAddActivity.class);
        intent.putExtra(KEY_TITLE, note.getBookTitle());
        intent.putExtra("data", note);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_reader_sub_page_input;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be present: the list adapter and createIntent both dereference it.
        note = (Note) getIntent().getSerializableExtra("data");
        ((ListView) findViewById(R.id.act_reader_sub_page_list)).setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, Collections.singletonList(String.valueOf(note.getOriginalText()))));
        input = (EditText) findViewById(R.id.act_reader_sub_page_input);
        input.setHint(R.string.book_note_hint);
        Button ok = (Button) findViewById(R.id.act_reader_sub_page_ok);
        ok.setText(R.string.book_note_save);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        // The text is trimmed before saving, so whitespace-only input is stored as an empty string
        // rather than null.
        note.setContent(input.getText().toString().trim());
        new BaseRoboAsyncTask<Note>(this) {
            @Override
            protected Note run() throws Exception {
                // Saves the same Note object that came in, now carrying the typed content.
                bookNoteDao.saveOrUpdate(note);
                return note;
            }

            @Override
            protected void onSuccess(Note saved) throws Exception {
                super.onSuccess(saved);
                // Returns the saved note under "data", the same key BookDirNewActivity uses when
                // handing a note to the reader.
                setResult(RESULT_OK, new Intent().putExtra("data", saved));
                finish();
            }
        }.execute();
    }
}
