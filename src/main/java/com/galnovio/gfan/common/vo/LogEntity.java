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

    public List<Pair<String, String>> getContents() {
        return contents;
    }

    public int getLevel() {
        return level;
    }

    public String getModule() {
        return module;
    }

    public long getTime() {
        return time;
    }
}
