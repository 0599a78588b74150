/*
 * Holds an audio item's name and album id, and builds the media-store album-art URI for that id.
 */
package alnolor.instasaver.instasave.vo;

import android.content.ContentUris;
import android.net.Uri;

public class AudioInfo {
    private String audioName = "";
    private long albumId;

    public long getAlbumId() {
        return albumId;
    }

    public Uri getAlbumUriById() {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), getAlbumId());
    }

    public String getAudioName() {
        return audioName;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public void setAudioName(String audioName) {
        this.audioName = audioName;
    }

}
