/*
 * Names the three layout directions for drawing sub-process blocks in a branch diagram, where
 * VERTICAL2 is a second vertical layout.
 */
package com.taldelor.smartforms.constant.bpm;

/**
 * @description 分支图子流程流图block模式    纵向，纵向2，横向
 */
public class BpmTagDirection {

    public final static String HORIZONTAL = "horizontal";   //水平方向
    public final static String VERTICAL = "vertical";       //纵向
    public final static String VERTICAL2 = "vertical2";
}
