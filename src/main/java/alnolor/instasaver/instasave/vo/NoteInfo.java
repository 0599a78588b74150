/*
 * Wraps the note list of one post together with an is_changed flag, and converts both to and from
 * the stored JSON form, delegating each entry to Note.
 */
package alnolor.instasaver.instasave.vo;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteInfo implements Serializable {
    public boolean isChanged = false;
    public ArrayList<Note> noteArray = new ArrayList<>();

    public void parseJsonFromDb(JSONObject jsonNoteInfo) {
        isChanged = jsonNoteInfo.optBoolean("is_changed", false);
        // Parsed notes are appended to the existing list, which is not cleared first, so parsing
        // into a non-empty NoteInfo keeps the old notes ahead of the new ones. A missing or empty
        // notes array adds nothing.
        JSONArray noteArray = jsonNoteInfo.optJSONArray("notes");
        if (noteArray != null && noteArray.length() > 0) {
            for (int j = 0; j < noteArray.length(); j++) {
                try {
                    Note note = new Note();
                    note.parseJsonFromDb(noteArray.getJSONObject(j));
                    this.noteArray.add(note);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public JSONObject toJsonObj() {
        JSONObject jsonNoteInfo = new JSONObject();
        try {
            jsonNoteInfo.put("is_changed", isChanged);
            JSONArray jsonNoteArray = new JSONArray();
            for (Note note : noteArray) {
                jsonNoteArray.put(note.toJsonObj());
            }
            jsonNoteInfo.put("notes", jsonNoteArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonNoteInfo;
    }

    @Override
    public String toString() {
        // Gives the same JSON text that would be stored, e.g. a fresh NoteInfo prints is_changed
        // false and an empty notes array.
        return toJsonObj().toString();
    }
}
