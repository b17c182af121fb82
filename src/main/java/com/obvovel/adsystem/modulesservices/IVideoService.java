/*
 * Every per-video call takes an AdUnitId, so one provider can serve several units, listed through
 * SetVideoUnitIds. It also reports its readiness, its service name, and each unit's reward
 * currency and amount.
 */
package com.obvovel.adsystem.modulesservices;

import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.adunits.AdUnitId;

import java.util.List;

//! A provider that loads and shows rewarded videos for the Video module.
public interface IVideoService
{
	void VideoLoad(AdUnitId id);
	boolean VideoShow(AdUnitId id);
	boolean VideoAvailable(AdUnitId id);
	void VideoAddListener(Video.IVideo listener);
	void VideoRemoveListener(Video.IVideo listener);
	void VideoOnPlayerIdChanged(String playerId);
	String GetServiceName();
	void SetVideoUnitIds(List<AdUnitId> ids);
	boolean IsInitializedForVideos();
	String GetRewardCurrency(AdUnitId id);
	float GetRewardAmount(AdUnitId id);
}
