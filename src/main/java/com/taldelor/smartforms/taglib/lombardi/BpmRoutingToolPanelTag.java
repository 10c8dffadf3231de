/*
 * Container for a custom panel in the BPM routing toolbar: after initCmp it renders its body only
 * when its direct parent tag is a BpmRoutingToolbarTag.
 */
package com.taldelor.smartforms.taglib.lombardi;

import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.JspTag;

/**
 * BPM流程路由工具栏的自定义面板容器，父级容器必须是BpmRoutingToolbarTag
 */
public class BpmRoutingToolPanelTag extends AbstractBpmComponent {
	
	private static final Logger LOG = LoggerFactory.getLogger(BpmRoutingToolPanelTag.class);

	@Override
	public void doTag() throws JspException, IOException {
		this.initCmp();
		
		JspTag parent = getParent();
		if (parent != null && parent instanceof BpmRoutingToolbarTag) {
			this.getJspBody().invoke(null); // 加载作为子节点的自定义面板组件
		} else {
			String msg = "BPM流程路由工具栏自定义面板控件的父级容器加载失败，请确认父级容器类型 BpmRoutingToolbarTag ";
			LOG.error(msg);
			// Any other parent, or none, is logged and stops page rendering with this exception.
			throw new JspException(msg);
		}
	}

}
