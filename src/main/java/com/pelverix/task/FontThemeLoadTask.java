/*
 * Preloads the reading-background table by asking ReadStyleConverter for its themes and returns
 * how many there are.
 */
package com.pelverix.task;

import com.pelverix.core.ReadStyleConverter;
import com.pelverix.model.ReadTheme;

import java.util.List;

/**
 * 阅读背景表
 */
public class FontThemeLoadTask {

    /**
     * 打开阅读界面时先备好背景表
     *
     * @return 背景的个数
     */
    public static int preload() {
        List<ReadTheme> themes = ReadStyleConverter.getThemes();
        return themes.size();
    }
}
