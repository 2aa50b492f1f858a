package com.galnovio.gfan.common.vo;

import android.content.Context;

import com.galnovio.gfan.common.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户端日志: one log record (module, level, creation time and named contents) that DBUtils
 * stores for later upload.
 */
public class LogEntity {

    // 模块
    private String module;
    // 级别
    private int level;
    // 创建时间 (ms)
    private long time;
    // 内容
    private List<Pair<String, String>> contents = new ArrayList<Pair<String, String>>();

    public LogEntity(Context context, String module, int level) {
        this.module = module;
        this.level = level;
        this.time = System.currentTimeMillis();
    }

    public void addLogContent(Pair<String, String> content) {
        contents.add(content);
    }

    /** The entry's text, as DBUtils stores it: module, level and time, then each named content. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(module + " " + level + " " + time);
        for (Pair<String, String> content : contents) {
            text.append('\n').append(content.first).append(": ").append(content.second);
        }
        return text.toString();
    }
}
