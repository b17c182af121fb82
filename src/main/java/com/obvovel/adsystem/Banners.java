/*
 * Shows one banner ad at a time inside the ad system's banner layout, picking the first available
 * provider from a priority list that each server refresh replaces. The constructor builds every
 * banner provider once and adds its view to the layout, hidden. While Show is active and the app
 * is started, a timer asks every prioritized provider to refresh every 30 seconds. Provider events
 * arrive through bannersService, which may swap the displayed provider before passing the event on
 * to the listener through AdSystem callbacks. View changes are posted to the layout, so they run
 * on its thread rather than the caller's.
 */
package com.obvovel.adsystem;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.obvovel.adsystem.modulesservices.IBannersService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Banners extends Module
{
  public interface IBanners
  {
    void OnBannersOpen(Parameters.EProviders provider);
    void OnBannersClose(Parameters.EProviders provider);
    void OnBannersLoaded(Parameters.EProviders provider);
    void OnBannersLoadFailed(Parameters.EProviders provider);
  }

  /**
   * Lifecycle hook for the refresh timer: it may run only while the app is started, so OnStart
   * tries to restart it and OnStop cancels it.
   */
  private final AdSystem.IAdSystemNotification adsystemService = new AdSystem.IAdSystemNotification()
  {
    @Override public void OnCreate() { }
    @Override public void OnDestroy() { }

    @Override public void OnStart()
    {
      appActive = true;
      // StartSchedule itself checks show and timer, so this restarts refreshing only if Show was
      // called and not undone by Hide.
      StartSchedule();
    }
    @Override public void OnStop()
    {
      appActive = false;
      if (timer != null)
        timer.cancel();
      // Clearing the field is required: StartSchedule returns early whenever timer is non-null,
      // and a cancelled Timer cannot be scheduled again.
      timer = null;
    }

    @Override public void OnResume() { }
    @Override public void OnPause() { }

    @Override public void OnActivityResult(int requestCode, int resultCode, Intent data) { }

    @Override public void OnAdvertisingIdReceived() { }
    @Override public void OnPlayerIdSet(String id) { }
    @Override public void OnRemotePushNotificationsTokenSet(String token) { }
  };

  /**
   * Shared by every provider; each event is logged, may change the displayed banner, and is then
   * forwarded through AdSystem.AddCallback instead of calling the listener directly.
   */
  private final IBanners bannersService = new IBanners()
  {
    @Override
    public void OnBannersOpen(final Parameters.EProviders provider)
    {
      if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
        Log.d("AdSystem: Banners", "OnBannersOpen(" + provider + ")");

      GetAdSystem().AddCallback(new Runnable()
      {
        @Override
        public void run()
        {
          if (listener != null)
            listener.OnBannersOpen(provider);
        }
      });
    }

    @Override
    public void OnBannersClose(final Parameters.EProviders provider)
    {
      if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
        Log.d("AdSystem: Banners", "OnBannersClose(" + provider + ")");

      GetAdSystem().AddCallback(new Runnable()
      {
        @Override
        public void run()
        {
          if (listener != null)
            listener.OnBannersClose(provider);
        }
      });
    }
  
    @Override
    public void OnBannersLoaded(final Parameters.EProviders provider)
    {
      if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
        Log.d("AdSystem: Banners", "OnBannersLoaded(" + provider + ")");

      // Walks priorities from the top: reaching the current provider first means the loaded one
      // ranks lower and nothing changes, while reaching the loaded one first means it outranks
      // what is shown. Example: priorities [A, B], B shown, A loads, so A matches before B, B is
      // hidden and ShowBanner picks A if it reports available.
      for (IBannersService provide : priorities)
        if (provide == currentProvider)
          break;
        else if (((Provider)provide).GetId() == provider.asInt())
        {
          // HideBanner clears currentProvider, so ShowBanner searches the whole priority list from
          // the top.
          HideBanner();
          ShowBanner();
          break;
        }
          
      GetAdSystem().AddCallback(new Runnable()
      {
        @Override
        public void run()
        {
          if (listener != null)
            listener.OnBannersLoaded(provider);
        }
      });
    }
  
    @Override
    public void OnBannersLoadFailed(final Parameters.EProviders provider)
    {
      if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
        Log.d("AdSystem: Banners", "OnBannersLoadFailed(" + provider + ")");

      // Only a failure of the displayed provider forces a switch; ShowBanner then takes the first
      // provider still reporting BannersAvailable.
      if (currentProvider != null && ((Provider)currentProvider).GetId() == provider.asInt())
      {
        HideBanner();
        ShowBanner();
      }

      GetAdSystem().AddCallback(new Runnable()
      {
        @Override
        public void run()
        {
          if (listener != null)
            listener.OnBannersLoadFailed(provider);
        }
      });
    }
  };
  /**
   * Final but may be null; every forwarded event checks it.
   */
  final IBanners listener;

  private Timer timer = null;
  
  private boolean show = false;
  /**
   * The refresh timer needs both show and appActive to be true.
   */
  private boolean appActive = true;
  private IBannersService currentProvider = null;
  /**
   * List order is rank, earliest first. Refresh replaces the whole list, and it only ever holds
   * entries taken from banners.
   */
  private List<IBannersService> priorities = new LinkedList<>();
  /**
   * Stays empty when the banners layout is missing, so in that case nothing is ever refreshed or
   * shown.
   */
  private IBannersService[] banners = new IBannersService[0];
 
  public Banners(Communicator comm, IBanners listener, Map<Integer, Object> initials)
  {
    super(comm, "Banners");
    this.listener = listener;
    GetAdSystem().AddListener(adsystemService);

    final LinearLayout layout = GetAdSystem().GetBannersLayout();
    if(layout != null)
    {
      List<IBannersService> providers = Provider.BuildAll(Parameters.EModule.BANNERS, initials, IBannersService.class);
      banners = providers.toArray(new IBannersService[providers.size()]);

      for (final IBannersService banner : banners)
      {
        banner.BannersAddListener(bannersService);
        // Each view is added on the layout's thread and starts GONE, so only the provider
        // ShowBanner chooses becomes visible.
        layout.post(new Runnable()
        {
          @Override
          public void run()
          {
            layout.addView(banner.BannersGetView());
            banner.BannersGetView().setVisibility(View.GONE);
          }
        });
      }
    }

    PostInit();
  }
  
  @Override
  public void Release()
  {
    GetAdSystem().RemoveListener(adsystemService);

    for (IBannersService banner : banners)
      banner.BannersRemoveListener(bannersService);

    if(timer!=null)
      timer.cancel();
    timer = null;

    // After these resets, later provider events and Refresh calls find no providers to show.
    currentProvider = null;
    banners = new IBannersService[0];
    priorities = new LinkedList<>();
    super.Release();
  }
    
  public void Show()
  {
    final LinearLayout layout = GetAdSystem().GetBannersLayout();
    
    // The show flag makes repeated Show calls do nothing until Hide clears it.
    if(layout != null && !show)
    {
      show = true;
      // show must be set before StartSchedule and ShowBanner, since both return early while it is
      // false.
      StartSchedule();

      layout.post(new Runnable()
      {
        @Override
        public void run()
        {
          layout.setVisibility(View.VISIBLE);
          layout.bringToFront();
        }
      });

      // If no provider is available yet, nothing appears now; a later OnBannersLoaded from any
      // prioritized provider shows it, because with no current provider that handler's loop never
      // stops early.
      ShowBanner();
    }
  }
  
  public void Hide()
  {
    final LinearLayout layout = GetAdSystem().GetBannersLayout();
    
    // show is cleared and the timer stopped even when there is no layout, so AllowedToShow turns
    // false regardless.
    show = false;
    if(timer!=null)
      timer.cancel();
    timer = null;
    
    if(layout == null)
      return;

    layout.post(new Runnable()
    {
      @Override
      public void run()
      {
        layout.setVisibility(View.GONE);
      }
    });

    HideBanner();
  }
  
  public boolean AllowedToShow()
  {
    return show;
  }
  
  /**
   * Takes the first provider in priority order that is non-null and reports BannersAvailable,
   * records it as current, and makes its view visible on the layout thread. If none is available,
   * currentProvider is left as it was.
   */
  private void ShowBanner()
  {
    if(!AllowedToShow())
      return;
    
    LinearLayout layout = GetAdSystem().GetBannersLayout();
    if (layout == null)
      return;

    for (final IBannersService banner : priorities)
      if (banner != null && banner.BannersAvailable())
      {
        currentProvider = banner;
        banner.BannersShow();

        layout.post(new Runnable()
        {
          @Override
          public void run()
          {
            View view = banner.BannersGetView();
            view.setVisibility(View.VISIBLE);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.bringToFront();
            view.refreshDrawableState();
          }
        });
        break;
      }
  }
  
  private void HideBanner()
  {
    LinearLayout layout = GetAdSystem().GetBannersLayout();
    // Copying the current provider into a local lets the posted Runnable hide the right view even
    // after currentProvider changes.
    final IBannersService banner = currentProvider;
    
    if (banner != null && layout != null)
    {
      currentProvider = null;
      banner.BannersHide();
      layout.post(new Runnable()
      {
        @Override
        public void run()
        {
          banner.BannersGetView().setVisibility(View.GONE);
        }
      });
    }
  }
  
  /**
   * At most one timer exists at a time. The first run starts at once (delay 0) and repeats every
   * 30000 ms on the Timer's own thread, not the layout thread.
   */
  private void StartSchedule()
  {
    if(!show || !appActive || timer != null)
      return;

    timer = new Timer();
    timer.scheduleAtFixedRate(new TimerTask()
    {
      public void run()
      {
        // Reads the priorities field on every tick, so a list replaced by Refresh takes effect at
        // the next run.
        for (IBannersService provider : priorities)
        {
          if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
            Log.d("AdSystem: Banners", "Requesting " + ((Provider)provider).GetName() + " for content.");

          provider.BannersRefresh();
        }
      }
    }, 0, 30000);
  }

  /** Module protected methods **/
  @Override
  protected void Refresh(int what, JSONObject response)
  {
    // Banner is a comma-separated list of candidate names, for example "a,b". Each name maps to
    // the first built provider whose RespondsTo accepts it, and unknown names are logged and
    // dropped. A missing key gives an empty string, which leaves the priority list empty.
    String banner = response.optString("Banner");
    List<IBannersService> prior = new LinkedList();

    if (!banner.isEmpty())
      for (String candidate : banner.split(","))
      {
        IBannersService provider = null;
        for (IBannersService pr : banners)
          if (((Provider)pr).RespondsTo(candidate))
          {
            provider = pr;
            break;
          }
        if (provider != null)
          prior.add(provider);
        else if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
          Log.e("AdSystem: Banners","System received request for banner from unknown provider: " + candidate);
      }

    priorities = prior;
    // The list never holds null, so with nothing shown this check is always true and a banner is
    // sought. A provider that is still listed keeps showing, even if higher-ranked ones now
    // precede it.
    if(!priorities.contains(currentProvider))
    {
      HideBanner();
      ShowBanner();
    }
  }

  @Override
  protected void RefreshFromCache(JSONObject response, long expires, long cached)
  {
    // Cached responses go through the same path as fresh ones, with what set to 0.
    Refresh(0, response);
  }

  @Override
  protected JSONObject BuildRefreshQuery(int what, JSONObject initials, boolean extends_available)
  {
    // When extensions are allowed, initials is extended using the built providers and returned as
    // the query; otherwise it is returned unchanged.
    if(extends_available)
      Utils.JSONExtendParams(initials, banners);
    return initials;
  }
}
