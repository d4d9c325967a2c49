/*
 * Keeps a set of public descriptive fields and moves all of them at once by reflection.
 * copyMetadataFrom copies each one from another instance, writeMetadata puts them into a
 * JSONObject under their field names, and readMetadata sets them back from one. The field list
 * comes from PlaylistMetadata itself, so a field added here joins all three operations, while
 * fields declared in subclasses are never copied, written or read.
 */
package com.renmelin.popularacudedicatii;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The descriptive fields that a playlist carries and that the PlaylistManagers copy from the list they expand
 * to its expander. Playlist and its expander both hold them; the expander hands them on to the list it builds,
 * and the playlist file stores them.
 */
abstract class PlaylistMetadata {
    public String title, description, category, author, imageUrl, source, genre, creator, annotation, artwork,
            baseUrl, image, info, language, subtitle, extras, notes, url, version, artist, coverUrl, defaultTrackType,
            expanderId, fileEnding, format, largeImageUrl, link, options, playlistImageUrl, playlistUrl,
            streamingMode, summary, streamUrl;
    public String[] fileList, titleList, descriptionList, trackTypeList;
    public int playbackPosition;

    /**
     * getDeclaredFields returns fields in no fixed order; none of the loops depends on order,
     * since each key is handled on its own.
     */
    private static Field[] fields() {
        return PlaylistMetadata.class.getDeclaredFields();
    }

    private static boolean isData(Field field) {
        // Static and compiler-added synthetic fields are skipped, so only the instance fields
        // declared above count as data.
        return !Modifier.isStatic(field.getModifiers()) && !field.isSynthetic();
    }

    final void copyMetadataFrom(PlaylistMetadata other) {
        try {
            for (Field field : fields()) {
                // Each field is assigned by reference, so after the copy both objects point to the
                // same String[] arrays.
                if (isData(field)) field.set(this, field.get(other));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    final void writeMetadata(JSONObject json) throws JSONException {
        try {
            for (Field field : fields()) {
                if (!isData(field)) continue;
                Object value = field.get(this);
                // A null array is not an instance of String[] and so falls to the null check and
                // is skipped; playbackPosition arrives boxed as an Integer and is always written.
                if (value instanceof String[]) {
                    JSONArray array = new JSONArray();
                    for (String s : (String[]) value) array.put(s);
                    json.put(field.getName(), array);
                } else if (value != null) {
                    json.put(field.getName(), value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    final void readMetadata(JSONObject json) throws JSONException {
        try {
            for (Field field : fields()) {
                // Keys missing from the JSON leave the field as it was, so a read only overwrites
                // what the JSON holds.
                if (!isData(field) || !json.has(field.getName())) continue;
                // The declared type picks the accessor: getInt for playbackPosition, an
                // element-by-element copy for the String[] lists, and getString for every other
                // field.
                if (field.getType() == int.class) {
                    field.setInt(this, json.getInt(field.getName()));
                } else if (field.getType() == String[].class) {
                    JSONArray array = json.getJSONArray(field.getName());
                    String[] values = new String[array.length()];
                    for (int i = 0; i < values.length; i++) values[i] = array.getString(i);
                    field.set(this, values);
                } else {
                    field.set(this, json.getString(field.getName()));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
