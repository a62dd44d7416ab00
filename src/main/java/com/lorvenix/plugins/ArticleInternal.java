/*
 * Carries one article's text fields, which SurveyShare copies into share intents.
 */
package com.lorvenix.plugins;

public class ArticleInternal {
	public String subject;
	public String emailCopy;
	public String content;
	public String action;
}
