/*
 * Plays a book's audio in a shelf page whose only content is a pause/play button. onCreate reads
 * the Book extra, resolves its URL through AdParams.resolveUrl and prepares the MediaPlayer
 * asynchronously; playback starts on its own once preparation completes. The prepared flag gates
 * the button, and onDestroy releases the player.
 */
package com.pelverix.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelverix.R;
import com.pelverix.activity.ShelfPageActivity;
import com.pelverix.model.Book;

import ad.AdParams;

/**
 * 有声书：播放书的音频地址（bookURL），可暂停、继续
 */
public class AudioPlayActivity extends ShelfPageActivity {

    private static final String EXTRA_BOOK = "book";

    private MediaPlayer player;

    private boolean prepared = false;

    public static Intent createIntent(Context context, Book book) {
        Intent intent = new Intent(context, AudioPlayActivity.class);
        intent.putExtra(EXTRA_BOOK, book);
        // A context that is not an Activity needs the new-task flag to start an activity.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Book book = (Book) getIntent().getSerializableExtra(EXTRA_BOOK);
        // Without a Book extra there is nothing to play, so the screen closes before a player is
        // created.
        if (book == null) {
            finish();
            return;
        }
        setPageTitle(book.getBookTitle());
        final Button button = new Button(this);
        button.setText(R.string.shelf_page_audio_pause);
        setContent(button);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            player.setDataSource(AdParams.resolveUrl(book.getBookURL()));
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    mp.start();
                }
            });
            // prepareAsync keeps preparation from blocking the main thread; the listener then sets
            // prepared and starts playback.
            player.prepareAsync();
        } catch (Exception e) {
            // If setting the source fails, prepared stays false, so the button never reacts and
            // only the failure message shows.
            showEmpty(getString(R.string.shelf_page_audio_failed));
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before preparation completes are ignored, because starting or pausing an
                // unprepared MediaPlayer puts it into an error state.
                if (!prepared) {
                    return;
                }
                if (player.isPlaying()) {
                    player.pause();
                    button.setText(R.string.shelf_page_audio_play);
                } else {
                    player.start();
                    button.setText(R.string.shelf_page_audio_pause);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            // Release frees the player's resources; setting the field to null means a repeated
            // onDestroy skips it.
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
