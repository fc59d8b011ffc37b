package com.garredor.rainbow.idj.gui;

import com.garredor.rainbow.idj.Tools;

public class ShareItem {
	private String title;
	private String text;
	private String mimeType = "text/plain";
	private String URL;
	private String imgUrl;
	
	
	public ShareItem(){}
	
	public ShareItem(String titre, String texte) {
		this();
		this.title = titre;
		// Text given to the constructor has its HTML tags removed, while setText stores text
		// unchanged.
		this.text = Tools.removeHTMLTags(texte);
	}
	public ShareItem(String titre, String texte, String URL) {
		this(titre,texte);
		this.URL = URL;
	}
	/**
	 * Does not chain to the other constructors, so title and text stay null.
	 */
	public ShareItem(String ImgUrl){
		this.mimeType = "image/*";
		this.imgUrl = ImgUrl;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	/**
	 * Puts the link first, then the text, each followed by a space when not empty. URL "u" and
	 * text "t" give "u t ", and neither gives "".
	 */
	public String getExtraText(){
		String extraText = "";
		if(this.URL != null && this.URL.length() > 0) extraText += this.URL + " ";
		if(this.text != null && this.text.length() > 0) extraText += this.text + " ";
		return extraText;
	}
	public String getMimeType() {
		return mimeType;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getURL() {
		return URL;
	}

	public void setURL(String URL) {
		this.URL = URL;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	
}
