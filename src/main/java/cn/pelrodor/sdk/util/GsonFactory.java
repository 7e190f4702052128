package cn.pelrodor.sdk.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Gson 实例工厂.
 *
 * <p>SDK 的所有组件共用一个线程安全的 Gson 实例；null 字段不会写出
 */
public final class GsonFactory {

    private static final Gson INSTANCE = new GsonBuilder().create();

    private GsonFactory() {
    }

    /**
     * 获取共享的 Gson 实例.
     *
     * @return Gson 实例
     */
    public static Gson getInstance() {
        return INSTANCE;
    }
}
