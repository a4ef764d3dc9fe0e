/*
 * Stores lists in the private "scenelist" preferences file by Java-serializing them and
 * Base64-encoding the bytes into a string. Each save method has a matching getter that reads the
 * same key: "effect_list", "online_music_list" or "music_list". Getters return null when nothing
 * readable is stored, because every stream failure is only printed. The stored object is cast back
 * to ArrayList when read, so the lists saved should be ArrayLists holding Serializable elements.
 */
package com.yixia.weibo.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.yixia.camera.demo.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class CacheUtils {

    /**
     * If the key has never been written, the default empty string decodes to zero bytes.
     * ObjectInputStream then throws an EOFException, an IOException, so the method returns null.
     */
    public static ArrayList getOnlineEffectList(Context context) {
        SharedPreferences mPreferences = context.getSharedPreferences("scenelist", Context.MODE_PRIVATE);
        String onlineEffectList = mPreferences.getString("effect_list", "");
        ArrayList cacheMusicList = null;
        try {
            cacheMusicList = (ArrayList) deserializeList(onlineEffectList);
            Logger.d("CacheUtils", "getOnlineEffectList");
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return cacheMusicList;
    }

    /**
     * writeObject throws NotSerializableException, an IOException, when an element cannot be
     * serialized. The catch then skips commit, so the previously stored value stays unchanged.
     */
    public static void saveOnlineEffectData(Context context, List cacheMusicList) {
        SharedPreferences mPreferences = context.getSharedPreferences("scenelist", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPreferences.edit();

        try {
            editor.putString("effect_list", serializeList(cacheMusicList));
            // commit writes synchronously, so the calling thread blocks until the preferences file
            // is saved.
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void saveOnlineMusicData(Context context, List cacheMusicList) {
        SharedPreferences mPreferences = context.getSharedPreferences("scenelist", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPreferences.edit();

        try {
            editor.putString("online_music_list", serializeList(cacheMusicList));
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the key written by saveOnlineMusicData and returns null when nothing readable is
     * stored.
     */
    public static ArrayList getOnlineMusicData(Context context) {

        SharedPreferences mPreferences = context.getSharedPreferences("scenelist", Context.MODE_PRIVATE);
        String onlineEffectList = mPreferences.getString("online_music_list", "");
        ArrayList cacheMusicList = null;
        try {
            cacheMusicList = (ArrayList) deserializeList(onlineEffectList);
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return cacheMusicList;
    }

    @SuppressWarnings("unchecked")
    private static List deserializeList(String listString) throws IOException, ClassNotFoundException {
        // Uses Base64.DEFAULT, the same flag as serializeList, so the line breaks that the encoder
        // inserts are accepted when decoding.
        byte[] bytes = Base64.decode(listString.getBytes(), Base64.DEFAULT);
        ByteArrayInputStream baris = new ByteArrayInputStream(bytes);
        ObjectInputStream objectInput = new ObjectInputStream(baris);
        // A stored object that is not a List would throw ClassCastException here, which is not
        // among the exceptions that the getters catch.
        List cacheMusicList = (List) objectInput.readObject();
        objectInput.close();
        return cacheMusicList;
    }

    /**
     * Turns the list into a Base64 string for SharedPreferences, which can store strings but not
     * arbitrary objects.
     */
    private static String serializeList(List<?> cacheMusicList) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream objectOutput = new ObjectOutputStream(baos);
        objectOutput.writeObject(cacheMusicList);
        byte[] buffer = baos.toByteArray();
        String listString = new String(Base64.encode(buffer, Base64.DEFAULT));
        objectOutput.close();
        return listString;
    }

    /**
     * Reads the key written by saveCacheMusicList; a missing or undecodable value yields null.
     */
    public static ArrayList getCacheMusicList(Context context) {
        SharedPreferences mPreferences = context.getSharedPreferences("scenelist", Context.MODE_PRIVATE);
        String cacheList = mPreferences.getString("music_list", "");
        ArrayList cacheMusicList = null;

        try {
            cacheMusicList = (ArrayList) deserializeList(cacheList);
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return cacheMusicList;
    }

    /**
     * Saves under "music_list", the key that getCacheMusicList reads, so the two calls must stay
     * paired.
     */
    public static void saveCacheMusicList(Context context, List cacheMusicList) {
        SharedPreferences mPreferences = context.getSharedPreferences("scenelist", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPreferences.edit();

        try {
            editor.putString("music_list", serializeList(cacheMusicList));
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
