/*
 * Maps the form designer's create page to its template, and carries a standalone main that tries
 * htmlparser on a fixed HTML snippet by extracting its input tags.
 */
package com.taldelor.smartforms.controller;

import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.util.NodeList;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value="/console/designer")
public class DesignerController  {

	@RequestMapping(value="/create")
	public String create(){
		return "/designer/create";
	}
	
	/**
	 * Run by hand only: extracts every input element from the snippet and prints each one's markup
	 * and its title attribute, which only the first input carries.
	 */
	public static void main(String[] args) throws Exception{

		String htmls = "<table><tr><td>4234</td></tr></table>dfsdfdfg<input title=\"234\" class=\"ff\" type=\"hiddden\"/>sdf<input type=\"hiddden\">sdf<input type=\"hiddden\">sdf<input type=\"hiddden\">";
		Parser parser = Parser.createParser(htmls, "utf-8");
		NodeFilter filter = new TagNameFilter("input");
		NodeList list = parser.extractAllNodesThatMatch(filter);
		for(int i = 0; i < list.size();i++){
			// The cast holds because TagNameFilter matches tag nodes only.
			TagNode node = (TagNode) list.elementAt(i);
			node.getPage();
			System.out.println(node.toHtml());
			System.out.println(node.getAttribute("title"));
		}
		
	}
}
