/*
 * Parcelable parameter bundle for viewing a large image: a network URL, a local path, a title,
 * content text, and three int flags for local or network source, GIF or not, and whether to
 * compress. writeToParcel writes the seven fields in a fixed order: four strings, then isLocal,
 * isGif and isCompress. The Parcel constructor reads them back in that same order. The two methods
 * must be changed together, or values land in the wrong fields. CREATOR is the hook Android uses
 * to rebuild instances, and arrays of them, from a Parcel.
 */
package com.brilevan.ucanwell.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 浏览大图的参数
 * 
 */
public class ImageZoom implements Parcelable {
	// 网络图片
	public static final int NET_IMAGE = 1;
	// 本地图片
	public static final int LOCAL_IMAGE = 0;
	// 不压缩
	public static final int COMPRESS_NO = 0;
	// 压缩
	public static final int COMPRESS_YES = 1;
	// 非gif
	public static final int GIF_NO = 0;
	// gif
	public static final int GIF_YES = 1;

	@Override
	public int describeContents() {
		// None of the fields is a file descriptor, so no special content flags are reported.
		return 0;
	}

	public static final Creator<ImageZoom> CREATOR = new Creator<ImageZoom>() {
		@Override
		public ImageZoom createFromParcel(Parcel source) {
			return new ImageZoom(source);
		};

		@Override
		public ImageZoom[] newArray(int size) {
			return new ImageZoom[size];
		}
	};

	/**
	 * 网络图片地址
	 */
	private String netImageUrl;

	/**
	 * 本地图片地址
	 */
	private String localImageUrl;

	/**
	 * 浏览图片时的标题
	 */
	private String title = "";
	/**
	 * 浏览图片时的内容
	 */
	private String content = "";

	/**
	 * Takes NET_IMAGE or LOCAL_IMAGE, and starts as local when the no-argument constructor is
	 * used.
	 */
	private int isLocal = LOCAL_IMAGE;

	/**
	 * 是否为gif
	 * */
	private int isGif = GIF_NO;

	/**
	 * 解析图片
	 */
	public ImageZoom(Parcel in) {
		// Each read overwrites a field default, so a null string written on the other side comes
		// back as null, not the "" default of title or content.
		netImageUrl = in.readString();
		localImageUrl = in.readString();
		title = in.readString();
		content = in.readString();
		isLocal = in.readInt();
		isGif = in.readInt();
		// Although isCompress is declared below this constructor, its initializer runs first, so
		// this read replaces the COMPRESS_YES default.
		isCompress = in.readInt();

	}

	public ImageZoom() {
	}

	public int getIsGif() {
		return isGif;
	}

	public void setIsGif(int isGif) {
		this.isGif = isGif;
	}

	/**
	 * 是否压缩
	 **/
	private int isCompress = COMPRESS_YES;

	public int getIsCompress() {
		return isCompress;
	}

	public void setIsCompress(int isCompress) {
		this.isCompress = isCompress;
	}

	public String getLocalImageUrl() {
		return localImageUrl;
	}

	public void setLocalImageUrl(String localImageUrl) {
		this.localImageUrl = localImageUrl;
	}

	public int getIsLocal() {
		return isLocal;
	}

	public void setIsLocal(int isLocal) {
		this.isLocal = isLocal;
	}

	public String getNetImageUrl() {
		return netImageUrl;
	}

	public void setNetImageUrl(String url) {
		this.netImageUrl = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * The order here must match the Parcel constructor exactly; the flag argument is not
	 * consulted.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeString(netImageUrl);
		dest.writeString(localImageUrl);
		dest.writeString(title);
		dest.writeString(content);
		dest.writeInt(isLocal);
		dest.writeInt(isGif);
		dest.writeInt(isCompress);
	}

}
