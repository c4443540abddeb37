/*
 * Parcelable value object passed over the binder to DownloadService. It carries a main image's
 * location, size, progress and md5, plus download state, and a parallel set of "Custom" fields for
 * an extra image. It is built by four constructors: empty, all-fields, copy and from a Parcel, and
 * CREATOR uses the Parcel one. writeToParcel and the Parcel constructor must keep the same field
 * order and types. autoDownload is in none of them, so it is false on any copy or unparcelled
 * instance.
 */
package com.oppo.ota.download;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadInfo implements Parcelable {
	/*
	 * downloadInfo，用以保存新版本信息，需要调用的参数 
	 */
	public String url;			//目标版本url地址
	public String activeUrl;	//升级检查返回的整包url地址
	public String name;			//目标版本名称
	public String newVer;		//目标版本
	public String path;			//目标版本保存的路径，升级检查返回
	public long size;			//目标版本大小
	public long downloadedSize;	//已经下载大小
	/*
	 * 保存已下载版本的md5信息
	 */
	public String md5;
	
	/*
	 * 目标版本下载相关的
	 */
	public int state;			//目标下载状态
	public int startType;		//手动点击OR 自动下载
	/**
	 * A fresh object holds 0 here, which equals TYPE_SUPPORT_MOBILE, so mobile data is allowed
	 * unless 1 is set.
	 */
	public int supportMobile;	//是否允许移动网络下载
	/**
	 * The default 0 equals SPEED_MODE_LIMIT.
	 */
	public int speedMode;		//正常下载 OR 限速下载
	public long speed;			//下载速度
	/**
	 * The FAIL_REASON and PAUSE_REASON constants below take distinct values from -1 to -9, so one
	 * int can hold either kind.
	 */
	public int reason;

	/*
	 * 额外定制 downloadInfo 
	 * 
	 * 保存额外的版本信息，供额外镜像下载使用
	 */
	public String urlCustom = "NULL";			//目标版本url地址
	public String activeUrlCustom = "NULL";		//升级检查返回的整包url地址
	public String nameCustom = "NULL";			//目标版本名称
	public String newVerCustom = "NULL";		//目标版本
	public long sizeCustom = 0;					//目标版本大小
	public long downloadedSizeCustom = 0;		//已经下载大小
	public String md5Custom = "NULL";
	public String pathCustom = "NULL";					//目标版本保存的路径，升级检查返回

	/*
	 * 自动下载标志
	 */
	public boolean autoDownload;

	/*
	 * 是否允许移动网络下载
	 */
	public final static int TYPE_SUPPORT_MOBILE = 0;
	public final static int TYPE_NOT_SUPPORT_MOBILE = 1;

	/*
	 * 限速模式 OR 非限速模式
	 */
	public final static int SPEED_MODE_LIMIT = 0;
	public final static int SPEED_MODE_NO_LIMIT = 1;

	/*
	 * 下载动作，手动 OR 自动
	 */
	public final static int START_TYPE_SERVICE = 0;
	public final static int START_TYPE_UI = 1;

	/*
	 * 下载失败原因
	 */
	/*
	 * 文件被删除
	 */
	public final static int FAIL_REASON_FILE_DELETE = -2;
	/*
	 * 存储空间不足
	 */
	public final static int FAIL_REASON_NO_SPACE = -3;
	/*
	 * 其他原因
	 */
	public final static int FAIL_REASON_UNKNOWN = -1;
	/*
	 * 下载被中断
	 */
	public final static int FAIL_REASON_INTERRUPT = -4;

	/*
	 * 下载暂停原因
	 */
	/*
	 * 手动暂停下载
	 */
	public final static int PAUSE_REASON_MANUAL = -5;
	/*
	 * WIFI断开
	 */
	public final static int PAUSE_REASON_WIFI = -6;
	public final static int PAUSE_REASON_NETWORK = -7;
	public final static int PAUSE_REASON_NETWORK_ERR = -8;
	/*
	 * 自动任务暂停
	 */
	public final static int PAUSE_REASON_AUTO_JOB = -9;

	/**
	 * Leaves the main strings null and the numbers 0, while the custom strings keep their "NULL"
	 * text defaults.
	 */
	public DownloadInfo() {

	}

	/**
	 * Overwrites the custom defaults with whatever is passed, including null; autoDownload stays
	 * false.
	 */
	public DownloadInfo(String url, String activeUrl, String name, String newVer, String path,
			long size, long downloadedSize, String md5, int state, int startType, int supportMobile,
			int speedMode, long speed, int reason, String urlCustom, String activeUrlCustom,
			String nameCustom, String newVerCustom, long sizeCustom, long downloadedSizeCustom, String md5Custom, String pathCustom){
		this.url = url;
		this.activeUrl = activeUrl;
		this.newVer = newVer;
		this.name = name;
		this.path = path;
		this.size = size;
		this.downloadedSize = downloadedSize;
		this.md5 = md5;
		this.state = state;
		this.startType = startType;
		this.supportMobile = supportMobile;
		this.speedMode = speedMode;
		this.speed = speed;
		this.reason = reason;

		this.urlCustom = urlCustom;
		this.activeUrlCustom = activeUrlCustom;
		this.nameCustom = nameCustom;
		this.newVerCustom = newVerCustom;
		this.sizeCustom = sizeCustom;
		this.downloadedSizeCustom = downloadedSizeCustom;
		this.md5Custom = md5Custom;
		this.pathCustom = pathCustom;
	}

	/**
	 * Field-by-field copy sharing the same String objects; autoDownload is not copied and stays
	 * false.
	 */
	public DownloadInfo(DownloadInfo downloadInfo) {
		this.url = downloadInfo.url;
		this.activeUrl = downloadInfo.activeUrl;
		this.name = downloadInfo.name;
		this.newVer = downloadInfo.newVer;
		this.path = downloadInfo.path;
		this.size = downloadInfo.size;
		this.downloadedSize = downloadInfo.downloadedSize;
		this.md5 = downloadInfo.md5;
		this.state = downloadInfo.state;
		this.startType = downloadInfo.startType;
		this.supportMobile = downloadInfo.supportMobile;
		this.speedMode = downloadInfo.speedMode;
		this.speed = downloadInfo.speed;
		this.reason = downloadInfo.reason;

		this.urlCustom = downloadInfo.urlCustom;
		this.activeUrlCustom = downloadInfo.activeUrlCustom;
		this.nameCustom = downloadInfo.nameCustom;
		this.newVerCustom = downloadInfo.newVerCustom;
		this.sizeCustom = downloadInfo.sizeCustom;
		this.downloadedSizeCustom = downloadInfo.downloadedSizeCustom;
		this.md5Custom = downloadInfo.md5Custom;
		this.pathCustom = downloadInfo.pathCustom;
	}

	/**
	 * Reads in the exact order writeToParcel writes: five strings, two longs, a string, four ints,
	 * a long and an int, then four strings, two longs and two strings. A mismatch would shift
	 * every later field.
	 */
	public DownloadInfo(Parcel source) {
		this.url = source.readString();
		this.activeUrl = source.readString();
		this.name = source.readString();
		this.newVer = source.readString();
		this.path = source.readString();
		this.size = source.readLong();
		this.downloadedSize = source.readLong();
		this.md5 = source.readString();
		this.state = source.readInt();
		this.startType = source.readInt();
		this.supportMobile = source.readInt();
		this.speedMode = source.readInt();
		this.speed = source.readLong();
		this.reason = source.readInt();

		this.urlCustom = source.readString();
		this.activeUrlCustom = source.readString();
		this.nameCustom = source.readString();
		this.newVerCustom = source.readString();
		this.sizeCustom = source.readLong();
		this.downloadedSizeCustom = source.readLong();
		this.md5Custom = source.readString();
		this.pathCustom = source.readString();
	}

	@Override
	public int describeContents() {
		// 0: the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel.writeString accepts null and readString returns it as null, so unset strings
		// survive the round trip.
		dest.writeString(this.url);
		dest.writeString(this.activeUrl);
		dest.writeString(this.name);
		dest.writeString(this.newVer);
		dest.writeString(this.path);
		dest.writeLong(this.size);
		dest.writeLong(this.downloadedSize);
		dest.writeString(this.md5);
		dest.writeInt(this.state);
		dest.writeInt(this.startType);
		dest.writeInt(this.supportMobile);
		dest.writeInt(this.speedMode);
		dest.writeLong(this.speed);
		dest.writeInt(this.reason);

		dest.writeString(this.urlCustom);
		dest.writeString(this.activeUrlCustom);
		dest.writeString(this.nameCustom);
		dest.writeString(this.newVerCustom);
		dest.writeLong(this.sizeCustom);
		dest.writeLong(this.downloadedSizeCustom);
		dest.writeString(this.md5Custom);
		dest.writeString(this.pathCustom);
	}

	/**
	 * Parcelable requires this static field to be named CREATOR; it rebuilds objects through the
	 * Parcel constructor.
	 */
	public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
		@Override
		public DownloadInfo createFromParcel(Parcel source) {
			return new DownloadInfo(source);
		}

		@Override
		public DownloadInfo[] newArray(int size) {
			return new DownloadInfo[size];
		}
	};
}
