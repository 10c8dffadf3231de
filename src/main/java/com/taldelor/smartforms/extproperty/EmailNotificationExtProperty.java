package com.taldelor.smartforms.extproperty;

public interface EmailNotificationExtProperty {
    /**
     * @param account 邮件帐号
     * @param password 邮件密码
     * @param title 标题
     * @param address 地址
     * @param content 内容
     */
    Object execute(String account, String password,String address,String title,String content);
}
