package com.galnelix.marcomovie;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

final class MobileShell {
    static String selectedCategoryId = "";
    static List<Cms.Category> currentCategories = new ArrayList<>();
    static String filterSchema = "{}";
    static final Map<String, String> selectedFilters = new LinkedHashMap<>();
    private final MainActivity activity;
    private Cms.Site currentSite;
    private final List<Cms.Video> currentVideos = new ArrayList<>();
    private int currentPage = 1;
    private int totalPages = 1;
    private int homeRequest;
    private int homeScrollY;
    private boolean homeReady;

    // Fetches the home listing or a category page and posts the result (or the failure) to the UI thread.
    void loadCategoryPage(final Cms.Site site,final String id,final int p,final HomeScreen.Snapshot cached,
                          final List<VideoFilters.Definition> metadata,final Map<String, String> values,final int generationAtRequest,
                          final int request,final boolean[] resetShell,final boolean[] loadMore,final int[] firstDirtyIndex,final TextView hint,
                          final Runnable afterMetadata,final TextView empty,final FrameLayout hero,final LinearLayout grid,final TextView error) {
        try {SourceEngine engine = activity.engine(site);
            List<Cms.Category> categories=currentCategories;Cms.Listing list;
            HomeScreen.Snapshot warmingSnapshot;
            if (id.isEmpty() && p == 1) {
                // A cached snapshot younger than 5 minutes (300000 ms) stands in for the home
                // response. Its stored filterSchema is that raw response.
                String raw = cached != null && System.currentTimeMillis() - cached.time < 5 * 60_000L
                        ? cached.filterSchema : engine.home();
                categories = Cms.categories(raw);
                list = new JSONObject(raw).has("list") ? Cms.listing(raw) : new Cms.Listing();
                // Fallback chain for an empty home list: recent cached videos, then homeVideos
                // (its errors are ignored), then page 1 of the first category.
                if (list.videos.isEmpty() && cached != null && System.currentTimeMillis() - cached.time < 5 * 60_000L) {
                    list.videos.addAll(cached.videos);
                    list.pageCount = cached.pages;
                }
                if (list.videos.isEmpty()) {
                    try { list = Cms.listing(engine.homeVideos()); } catch (Throwable ignored) {}
                }
                if (list.videos.isEmpty()&&!categories.isEmpty()) list=Cms.listing(engine.category(categories.get(0).id,1));
                warmingSnapshot=new HomeScreen.Snapshot(list.videos,categories,"",list.pageCount);
                // Keeps the raw home response so applyCategoryPage can install it as the filter
                // schema.
                warmingSnapshot.filterSchema=raw;
            } else {
                // For a category page with no known categories, the cache is used first, then a
                // fresh home call. A failure there leaves the list empty. The schema is only
                // filled when it is still unset or "{}".
                if (categories.isEmpty()){
                    if (cached!=null&&cached.categories!=null&&!cached.categories.isEmpty()) categories=new ArrayList<>(cached.categories);
                    else try{
                        String raw=engine.home();
                        categories=Cms.categories(raw);
                        if (filterSchema==null||filterSchema.isEmpty()||"{}".equals(filterSchema)) filterSchema=raw;
                    }catch(Throwable ignored){}
                }
            // An empty id on a later page resolves to the first category.
            String effectiveId = id.isEmpty() && !categories.isEmpty() ? categories.get(0).id : id;
                list = Cms.listing(engine.category(effectiveId, p, VideoFilters.remoteValues(metadata, values, site.supported())));
                warmingSnapshot = null;
            }
            // Remote filter values went into the request; the same filters are also applied
            // locally here. learnTitles still sees the unfiltered list.
            List<Cms.Video> filteredVideos = VideoFilters.apply(list.videos,metadata, values);
            activity.learnTitles(list.videos);
            final List<Cms.Category> loadedCategories = categories;
            final Cms.Listing loadedListing = list;
            activity.ui.post(() -> applyCategoryPage(generationAtRequest, request, resetShell, loadMore, firstDirtyIndex, p,
                    hint, warmingSnapshot, site, loadedCategories, afterMetadata, filteredVideos, loadedListing, values,
                    empty, id, hero, grid, error));
        } catch (Throwable t) {
            AppLog.w("MobileShell", "fetchCategoryPage failed", t);
            activity.ui.post(() -> showCategoryPageError(site, generationAtRequest, request, resetShell, loadMore, hint, empty, t, error));
        } finally {
            // Clears the loading marker only if it still names this site, so a load started for
            // another site keeps its marker.
            if (site != null && site.key.equals(activity.prefs.getString("loading_site", ""))) {
                commitLoadingSite(activity, "");
            }
        }
    }

    void applyCategoryPage(int generationAtRequest, int request, boolean[] resetShell, boolean[] loadMore,
                           int[] firstDirtyIndex, int p, TextView hint, HomeScreen.Snapshot warmingSnapshot, Cms.Site site,
                           List<Cms.Category> categories, Runnable afterMetadata, List<Cms.Video> filteredVideos,
                           Cms.Listing list, Map<String, String> values, TextView empty, String id, FrameLayout hero,
                           LinearLayout grid, TextView error) {
        activity.prefs.edit().putString("loading_site", "").apply();
        // Drops results from a superseded load: a newer generation, a finishing activity, or a
        // later home request makes this response stale. loading_site is still cleared above,
        // before this check.
        if (generationAtRequest != activity.generation || activity.isFinishing() || request != homeRequest) return;
        resetShell[0]=false;loadMore[0]=false;firstDirtyIndex[0]=p;
        homeReady=true;hint.setVisibility(View.GONE);
        // Only a home-page load carries a snapshot, so the schema and the homeData cache change
        // only then.
        if (warmingSnapshot!=null){filterSchema=warmingSnapshot.filterSchema;activity.homeData.put(site.key,warmingSnapshot);}
        // Categories are stored before afterMetadata runs, so the metadata callback sees the new
        // list.
        currentCategories=categories;
        if (p==1)afterMetadata.run();
        boolean mixed = SourceController.isConfigOrNetdiskSite(site);
        // Taken before the clear, so a first page always starts at 0 and a later page starts after
        // the videos already shown.
        int firstInsert = p == 1 ? 0 : currentVideos.size();
        if (p == 1) currentVideos.clear();
        Set<String> seen = new HashSet<>();
        for (Cms.Video existing : currentVideos) if (existing != null && existing.id != null) seen.add(existing.id);
        int appendCount = 0;
        for (Cms.Video video : filteredVideos) {
            if (video == null || video.id == null || video.id.trim().isEmpty()) continue;
            // Entries that carry an action are kept only for config or netdisk sites.
            if (!mixed && video.action != null && !video.action.isEmpty()) continue;
            // Deduplicates by id, both against earlier pages and within this page.
            if (!seen.add(video.id)) continue;
            currentVideos.add(video);
            appendCount++;
        }
        totalPages=Math.max(1,list.pageCount);
        // Stops paging at this page when it came back empty, or when it added nothing new and no
        // filter values are set. With filters set, a fully filtered-out page keeps paging open,
        // since later pages may still match.
        if (p>1&&(list.videos.isEmpty()||(appendCount==0&&values.isEmpty())))totalPages=p;
        empty.setVisibility(currentVideos.isEmpty()?View.VISIBLE:View.GONE);
        // The wording depends on the shared selectedFilters, not on the values passed with this
        // request.
        if (currentVideos.isEmpty())empty.setText(selectedFilters.isEmpty() ? "当前分类暂无影片" : "当前筛选暂无匹配，可下滑继续筛选后续影片");
        if (p==1){
            // The hero shows only on the home listing (empty id), for non-mixed sites, with the
            // preference on and at least one video; otherwise it is cleared and hidden.
            if (!mixed && activity.prefs.getBoolean("show_hero_banner", true)
                    && id.isEmpty()&&!currentVideos.isEmpty()){
                hero.removeAllViews();
                hero.addView(buildHeroShowcaseCard(site, currentVideos.get(0)));
                hero.setVisibility(View.VISIBLE);
            } else {
                hero.removeAllViews();hero.setVisibility(View.GONE);
            }
            renderVideoGrid(grid,site,currentVideos,0);
        } else if (appendCount > 0) renderVideoGrid(grid,site,currentVideos,firstInsert);
        error.setVisibility(View.GONE);
    }

    void showCategoryPageError(Cms.Site site, int generationAtRequest, int request, boolean[] resetShell,
                               boolean[] loadMore, TextView hint, TextView empty, Throwable t, TextView error) {
        // Same rule as the fetch path: only this site's loading marker is cleared.
        if (site != null && site.key.equals(activity.prefs.getString("loading_site", ""))) {
            activity.prefs.edit().putString("loading_site", "").apply();
        }
        if (generationAtRequest != activity.generation || activity.isFinishing() || request != homeRequest) return;
        // Unlike success, failure leaves loadMore set. The shell counts as ready only if earlier
        // videos are still shown.
        resetShell[0]=false;loadMore[0]=true;
        homeReady=!currentVideos.isEmpty();hint.setVisibility(View.GONE);
        empty.setVisibility(View.VISIBLE);empty.setText("加载失败："+activity.message(t));
        error.setVisibility(View.VISIBLE);error.setText("点击重试");
    }

    private View buildHeroShowcaseCard(Cms.Site site, Cms.Video video) {
        FrameLayout hero = new FrameLayout(activity);hero.setTag("hero-watch-now-button");
        hero.setBackground(glassBg(0xFF141C19, 0xFF0D1311, activity.dp(24), activity.dp(0.8f), 0x38FFFFFF));
        // Clips the poster and scrim to the rounded glass background.
        hero.setClipToOutline(true);
        MobileDetailScreen.bindTouchFeedback(hero);
        hero.setOnClickListener(v->activity.openListing(site, video));
        ImageView poster = new ImageView(activity);poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setAlpha(0.32f);hero.addView(poster, new FrameLayout.LayoutParams(-1, -1));
        if (video.poster != null && !video.poster.isEmpty()) activity.poster(video.poster, poster);
        View scrim = new View(activity);scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0x44000000,0xB8080D0B,0xEB060908}));
        hero.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout content = activity.row();content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(activity.dp(16), activity.dp(16), activity.dp(16), activity.dp(16));
        hero.addView(content, new FrameLayout.LayoutParams(-1, activity.dp(198)));
        ImageView cover = new ImageView(activity);cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(activity.bg(0xFF1E2623, 14));cover.setClipToOutline(true);
        LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(activity.dp(110), activity.dp(166));
        coverParams.rightMargin = activity.dp(14);
        content.addView(cover, coverParams);
        if (video.poster != null && !video.poster.isEmpty()) activity.poster(video.poster, cover);

        LinearLayout copy = activity.vertical();
        content.addView(copy, new LinearLayout.LayoutParams(0, -1, 1));
        TextView kicker = activity.text("✦ 今日首推 · " + site.name, 11, Color.WHITE);
        kicker.setTypeface(null, Typeface.BOLD);kicker.setSingleLine(true);kicker.setEllipsize(TextUtils.TruncateAt.END);
        kicker.setPadding(activity.dp(9), activity.dp(3), activity.dp(9), activity.dp(3));
        kicker.setBackground(glassBg(0x38FFFFFF, 0x24FFFFFF, activity.dp(999), activity.dp(0.6f), 0x33FFFFFF));
        copy.addView(kicker, new LinearLayout.LayoutParams(-2, -2));
        TextView heroTitle = activity.text(video.title, 18, Color.WHITE);
        heroTitle.setTypeface(null, Typeface.BOLD);heroTitle.setMaxLines(2);
        heroTitle.setEllipsize(TextUtils.TruncateAt.END);
        heroTitle.setPadding(0, activity.dp(7), 0, activity.dp(5));copy.addView(heroTitle);
        LinearLayout meta = activity.row();
        boolean hasMeta=false;for(String item:new String[]{video.year,video.area,video.remarks}){
            if(item==null||item.trim().isEmpty())continue;hasMeta=true;
            TextView chip=activity.text(item.trim(),10.5f,0xFFD1D5DB);chip.setTypeface(null,Typeface.BOLD);
            chip.setSingleLine(true);chip.setEllipsize(TextUtils.TruncateAt.END);chip.setMaxWidth(activity.dp(110));
            chip.setPadding(activity.dp(7),activity.dp(2),activity.dp(7),activity.dp(2));
            chip.setBackground(activity.bg(0x29FFFFFF,6));LinearLayout.LayoutParams chipParams=new LinearLayout.LayoutParams(-2,-2);
            chipParams.rightMargin=activity.dp(6);meta.addView(chip,chipParams);
        }
        if (hasMeta) copy.addView(meta, new LinearLayout.LayoutParams(-1, -2));
        // A weighted empty view pushes the watch button row to the bottom of the copy column.
        copy.addView(new View(activity), new LinearLayout.LayoutParams(1, 0, 1));
        LinearLayout action=activity.row();action.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
        TextView button=activity.text("▶ 立即观看",12.5f,0xFF0B0F0D);button.setTypeface(null,Typeface.BOLD);
        button.setGravity(Gravity.CENTER);button.setPadding(activity.dp(14),activity.dp(7),activity.dp(14),activity.dp(7));
        button.setBackground(glassBg(0xFFFFFFFF,0xFFEAEAF0,activity.dp(999),0,0));
        action.addView(button,new LinearLayout.LayoutParams(-2,-2));copy.addView(action,new LinearLayout.LayoutParams(-1,-2));
        return hero;
    }

    private List<VideoFilters.Definition> mobileFilterDefinitions() {
        // With no selection, filters are built for the first category, which is the same one the
        // loader falls back to.
        String category = selectedCategoryId.isEmpty() && !currentCategories.isEmpty() ? currentCategories.get(0).id : selectedCategoryId;
        List<VideoFilters.Definition> defs = VideoFilters.definitions(filterSchema, category, currentVideos);
        if (currentSite != null && currentSite.supported()) {
            for (VideoFilters.Definition def : defs) {
                // On supported sites, filters whose key is not allowed remotely are applied only
                // on the device.
                if (!VideoFilters.allowedKey(def.key)) def.remote = false;
            }
        }
        return defs;
    }

    private void addCategoryChip(LinearLayout bar,String label,String id,Runnable loadPage,Runnable resetShell){
        boolean active=selectedCategoryId.equals(id);
        // The nav scale is stored as a percent; for example, 120 gives a factor of 1.2 and a
        // 15.6sp label.
        float navScale=Prefs.clampNavScale(activity.prefs.getInt("nav_scale_percent",100))/100f;
        TextView chip=activity.text(label,13*navScale,active?0xFF000000:0xFFF3F4F6);
        chip.setTypeface(null,active?Typeface.BOLD:Typeface.NORMAL);chip.setGravity(Gravity.CENTER);
        chip.setPadding(activity.dp(15*navScale),activity.dp(7*navScale),activity.dp(15*navScale),activity.dp(7*navScale));
        if(active)chip.setBackground(glassBg(0xFFFFFFFF,0xFFEAEAF0,activity.dp(999),activity.dp(0.7f),0xFFFFFFFF));
        else chip.setBackground(glassBg(0xCC262E2B,0xB81A211F,activity.dp(999),activity.dp(0.7f),0x2EFFFFFF));
        MobileDetailScreen.bindTouchFeedback(chip);
        // Tapping the active chip does nothing. Switching category clears filters and resets page
        // and scroll, and loadPage runs before resetShell.
        chip.setOnClickListener(v->{if(selectedCategoryId.equals(id))return;selectedCategoryId=id;selectedFilters.clear();currentPage=1;homeScrollY=0;loadPage.run();resetShell.run();});
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-2,-2);p.rightMargin=activity.dp(8);bar.addView(chip,p);
    }

    private void renderVideoGrid(LinearLayout grid, Cms.Site site,List<Cms.Video> videos,int start){
        if(start<0)start=0;
        // A start of 0, or an empty grid, forces a full rebuild from index 0.
        if (start==0||grid.getChildCount()==0){grid.removeAllViews();start=0;}
        float width=activity.windowWidth()/activity.getResources().getDisplayMetrics().density;
        int columns=width>=720?5:width>=520?4:3;
        int density=activity.prefs.getInt("mobile_poster_density",1);
        // The density preference shifts the column count by one, kept within 2 to 6. The base
        // count is 3 to 5, chosen by width in dp.
        if(density==0)columns=Math.max(2,columns-1);else if(density==2)columns=Math.min(6,columns+1);
        int subtitleMode=activity.prefs.getInt("mobile_card_subtitle",0);
        // Wide landscape windows (640dp or more) get 116dp of side padding instead of 32.
        int horizontalPadding=width>=640&&!activity.isPortrait()?116:32;
        // Card width is in dp and never below 76. For example, width 400, 3 columns, padding 32:
        // (400-32-24)/3 = 114, so thumbHeight = round(114*1.48) = 169.
        int spacing=12,cardWidth=Math.max(76,(int)((width-horizontalPadding-spacing*(columns-1))/columns));
        int thumbHeight=Math.round(cardWidth*1.48f);
        LinearLayout row=null;
        // Appending mid-row reuses the last row and strips its padding spacers. For example, with
        // 3 columns and 7 shown videos the last row holds 1 card plus 2 spacers; appending from
        // index 7 removes those spacers and fills columns 1 and 2.
        if(start>0&&start%columns!=0&&grid.getChildCount()>0){View tail=grid.getChildAt(grid.getChildCount()-1);
            if(tail instanceof LinearLayout){row=(LinearLayout)tail;for(int i=row.getChildCount()-1;i>=0;i--)if("grid-spacer".equals(row.getChildAt(i).getTag()))row.removeViewAt(i);}
        }
        for(int i=start;i<videos.size();i++){
            int col=i%columns;if(col==0||row==null){row=activity.row();row.setGravity(Gravity.TOP);grid.addView(row,new LinearLayout.LayoutParams(-1,-2));}
            Cms.Video video=videos.get(i);LinearLayout item=activity.vertical();
            // The first card is tagged "primary" instead of by its id.
            item.setTag(i==0?"primary":"video:"+video.id);
            MobileDetailScreen.bindTouchFeedback(item);item.setOnClickListener(v->activity.openListing(site,video));
            FrameLayout posterFrame=new FrameLayout(activity);
            posterFrame.setBackground(glassBg(0xFF1C2421,0xFF141A18,activity.dp(12),activity.dp(0.6f),0x26FFFFFF));
            posterFrame.setClipToOutline(true);
            ImageView poster=new ImageView(activity);poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            posterFrame.addView(poster,new FrameLayout.LayoutParams(-1,-1));
            if(video.poster!=null&&!video.poster.isEmpty())activity.poster(video.poster,poster);
            if(video.remarks!=null&&!video.remarks.trim().isEmpty()){
                FrameLayout badge=new FrameLayout(activity);
                badge.setPadding(activity.dp(7),activity.dp(16),activity.dp(7),activity.dp(5));
                badge.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0x00000000,0xC8000000}));
                TextView remarks=activity.text(video.remarks.trim(),10,0xFFF5F7FA);
                remarks.setTypeface(null,Typeface.BOLD);remarks.setSingleLine(true);
                remarks.setEllipsize(TextUtils.TruncateAt.END);remarks.setGravity(Gravity.END);
                badge.addView(remarks,new FrameLayout.LayoutParams(-1,-2,Gravity.END|Gravity.BOTTOM));
                posterFrame.addView(badge,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));
            }
            item.addView(posterFrame,new LinearLayout.LayoutParams(-1,activity.dp(thumbHeight)));
            TextView title=activity.text(video.title,13,0xFFF5F7FA);title.setTypeface(null,Typeface.BOLD);
            title.setSingleLine(true);title.setEllipsize(TextUtils.TruncateAt.END);
            title.setPadding(activity.dp(1),activity.dp(7),activity.dp(1),0);item.addView(title);
            if(subtitleMode!=3){
                String subtitle=formatCardSubtitle(video,site,subtitleMode);
                TextView subtitleView=activity.text(subtitle,11,0xFF8E959E);
                subtitleView.setSingleLine(true);subtitleView.setEllipsize(TextUtils.TruncateAt.END);
                subtitleView.setPadding(activity.dp(1),activity.dp(2),activity.dp(1),activity.dp(2));
                item.addView(subtitleView);
            }
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,-2,1);
            params.leftMargin=col==0?0:activity.dp(5);params.rightMargin=col==columns-1?0:activity.dp(5);
            params.topMargin=activity.dp(4);params.bottomMargin=activity.dp(14);row.addView(item,params);
        }
        // Pads a partial last row with weighted spacers so its cards keep the same width as full
        // rows. For example, 7 videos in 3 columns leaves 1 card, so 2 spacers are added.
        if(row!=null){int filled=videos.size()%columns;if(filled>0)for(int i=filled;i<columns;i++){View spacer=new View(activity);spacer.setTag("grid-spacer");
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,1,1);p.leftMargin=activity.dp(5);p.rightMargin=i==columns-1?0:activity.dp(5);row.addView(spacer,p);}
        }
    }

    /**
     * Mode 2 shows the site name and mode 0 prefers remarks. Otherwise it shows year and area, or
     * year and tag when area is blank; a tag of "folder" is skipped. It then falls back to
     * remarks, then the site name. Mode 3 never reaches here.
     */
    private static String formatCardSubtitle(Cms.Video video, Cms.Site site, int mode) {
        if (mode == 2) return site != null && site.name != null ? site.name : "";
        if (mode == 0 && video.remarks != null && !video.remarks.trim().isEmpty()) return video.remarks.trim();
        String year = video.year == null ? "" : video.year.trim();
        String area = video.area == null ? "" : video.area.trim();
        String type = video.tag == null ? "" : video.tag.trim();
        StringBuilder builder = new StringBuilder();
        if (!year.isEmpty()) builder.append(year);
        if (!area.isEmpty()) { if (builder.length() > 0) builder.append(" · "); builder.append(area); }
        else if (!type.isEmpty() && !"folder".equalsIgnoreCase(type)) { if (builder.length() > 0) builder.append(" · "); builder.append(type); }
        if (builder.length() > 0) return builder.toString();
        if (video.remarks != null && !video.remarks.trim().isEmpty()) return video.remarks.trim();
        return site != null && site.name != null ? site.name : "";
    }

}
