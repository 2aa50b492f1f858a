package com.galnovio.gfan.common.util;

import android.icu.text.Transliterator;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Splits text into tokens: each Han character becomes a PINYIN token whose target is its pinyin
 * (through the platform's ICU "Han-Latin" transliteration), and runs of other characters keep
 * their text.
 */
public class HanziToPinyin {

    private static HanziToPinyin sInstance;

    private final Transliterator mTransliterator;

    public static class Token {
        public static final int LATIN = 1;
        public static final int PINYIN = 2;
        public static final int UNKNOWN = 3;

        public int type;
        public String source;
        public String target;

        public Token() {
        }

        public Token(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }

    private HanziToPinyin() {
        mTransliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
    }

    public static synchronized HanziToPinyin getInstance() {
        if (sInstance == null) {
            sInstance = new HanziToPinyin();
        }
        return sInstance;
    }

    public ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        if (TextUtils.isEmpty(input)) {
            return tokens;
        }
        StringBuilder run = new StringBuilder();
        int runType = Token.LATIN;
        for (int i = 0; i < input.length(); ) {
            int codePoint = input.codePointAt(i);
            String ch = new String(Character.toChars(codePoint));
            i += ch.length();
            if (Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN) {
                addRun(tokens, run, runType);
                String pinyin;
                synchronized (mTransliterator) {
                    pinyin = mTransliterator.transliterate(ch).trim();
                }
                tokens.add(new Token(Token.PINYIN, ch, pinyin));
            } else {
                int type = codePoint < 128 ? Token.LATIN : Token.UNKNOWN;
                if (type != runType) {
                    addRun(tokens, run, runType);
                    runType = type;
                }
                run.append(ch);
            }
        }
        addRun(tokens, run, runType);
        return tokens;
    }

    private static void addRun(ArrayList<Token> tokens, StringBuilder run, int type) {
        if (run.length() > 0) {
            String text = run.toString();
            tokens.add(new Token(type, text, text));
            run.setLength(0);
        }
    }
}
