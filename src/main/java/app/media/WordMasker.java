/*
 * Replaces each letter of listed words in a text with '*', keeping the text's length and all
 * non-letter characters. The word list is read once from a raw resource by the first constructor
 * and kept in a static set that every instance shares.
 */
package app.media;

import android.content.Context;

import com.welvilin.remotecamera.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Masks offensive words in user text (project names, text layers): each letter of a listed word
 * becomes '*'. The list is res/raw/masked_words.txt, one lower-case word a line.
 */
public class WordMasker {

    /**
     * Runs of Unicode letters. Digits, spaces, hyphens and apostrophes split words, so "Bad-word"
     * is checked as "Bad" and "word".
     */
    private static final Pattern WORD = Pattern.compile("\\p{L}+");
    private static Set<String> words;

    public WordMasker(Context context) {
        synchronized (WordMasker.class) {
            // The class lock lets only one thread read the resource; later constructors reuse the
            // set.
            if (words == null) words = load(context);
        }
    }

    private static Set<String> load(Context context) {
        Set<String> set = new HashSet<>();
        // With no context, the result is an empty set, and maskWords then returns texts unchanged.
        if (context == null) return set;
        try (InputStream in = context.getResources().openRawResource(R.raw.masked_words);
             BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Lines are trimmed and lower-cased with the root locale, the same way maskWords
                // lowers each match, so case never blocks a match.
                line = line.trim().toLowerCase(Locale.ROOT);
                if (!line.isEmpty()) set.add(line);
            }
        } catch (IOException | RuntimeException e) {
            // A read error is logged and the words read up to that point are kept.
            AppLogger.logException(e);
        }
        return set;
    }

    public String maskWords(String text) {
        if (text == null || words.isEmpty()) return text;
        Matcher m = WORD.matcher(text);
        StringBuilder sb = new StringBuilder(text);
        while (m.find()) {
            if (words.contains(m.group().toLowerCase(Locale.ROOT))) {
                // The builder is a copy of the text with the same length, so the match's indices
                // address the same letters.
                for (int i = m.start(); i < m.end(); i++) sb.setCharAt(i, '*');
            }
        }
        return sb.toString();
    }

    public String mask(String text) { return maskWords(text); }
}
