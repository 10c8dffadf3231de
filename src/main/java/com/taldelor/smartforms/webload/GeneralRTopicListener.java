/*
 * Topic message callback that only prints each received message to standard output.
 */
package com.taldelor.smartforms.webload;

/**
 * topic消息监听类
 */
public class GeneralRTopicListener {
    /**
     * 监听的方法
     */
    public void onMessage(String message) {
        System.out.println(message);
    }
}
