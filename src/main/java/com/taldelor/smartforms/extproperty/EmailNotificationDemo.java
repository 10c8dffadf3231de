/*
 * Stub email notifier that prints the account, a masked password, the title, address and content
 * to standard output, then returns null without sending anything.
 */
package com.taldelor.smartforms.extproperty;

public class EmailNotificationDemo implements EmailNotificationExtProperty {
    @Override
    public Object execute(String account, String password,String address,String title,String content) {
        System.out.println("account=" + account);
        System.out.println("password=" + (password == null ? null : "******"));
        System.out.println("title=" + title);
        System.out.println("address=" + address);
        System.out.println("content=" + content);
        // 需要对邮件发送、通知进行有效性检测，如果发送不成功，需要在日志和BPM流程跟踪里面进行提醒。
        return null;
    }
}
