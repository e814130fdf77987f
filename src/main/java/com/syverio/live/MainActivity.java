/*
 * Builds every screen of the app's main activity in code, and rebuilds the whole view tree on each
 * render() call from a few string state fields (screen, destination, matchTab, practiceLibrary)
 * plus the selected match and practice session. Local match games and practice sessions are loaded
 * from two file repositories at creation. Every edit changes the in-memory object, saves the whole
 * list, and puts the old value back if the save throws. The account session and team list are
 * fetched on one background worker on each resume and applied on the UI thread, which re-renders
 * only while the home screen is showing. Navigation state survives recreation through the saved
 * instance bundle, and the last home destination is kept in activity preferences.
 */
package com.syverio.live;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.syverio.live.core.MatchLedger;
import com.syverio.live.core.MatchTracking;
import com.syverio.live.core.PracticeGame;
import com.syverio.live.core.ServeTarget;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each screen method appends views to the current `page`, so the helpers label, button and action
 * only work after render has created `page` for this pass.
 */
public final class MainActivity extends NotificationActivity {
  /**
   * Opaque ARGB colours for the window background, panels and cards, highlighted text and primary
   * buttons, and secondary text.
   */
  private static final int BG = 0xFF0E1A13;
  private static final int PANEL = 0xFF18291C;
  private static final int ACCENT = 0xFFC9F226;
  private static final int MUTED = 0xFFA1B0B5;
  /**
   * `screen` holds "home", "score", "review", "practice", "passers", "clinic", "matrix" or
   * "skill:" plus a kind, and `destination` holds one of the four home tabs. `selected` is always
   * an element of `games`, because rollback finds it again with indexOf. `accountLoading` stops
   * overlapping refreshes, and the single-thread worker runs all network calls one at a time.
   */
  private LinearLayout page; private GameRepository repository; private PracticeRepository practiceRepository; private List<MatchLedger> games = new ArrayList<>(); private MatchLedger selected; private PracticeGame practice; private String selectedPlayer = ""; private String matchTab = "tracking"; private boolean storageAvailable = true; private String screen = "home"; private String destination = "live"; private String accountEmail = ""; private String teamId = ""; private String teamName = "Choose a team"; private String accountError = ""; private JSONArray accountTeams = new JSONArray(); private final ExecutorService accountWorker = Executors.newSingleThreadExecutor(); private boolean accountLoading; private ScrollView pageScroll;
  /**
   * `practiceLibrary` is "assessments", "games" or "bank". `athlete` is the roster entry currently
   * being scored. `practiceStorage` turns false when saved sessions cannot be read.
   */
  private List<PracticeGame> practices = new ArrayList<>(); private String athlete = ""; private boolean practiceStorage = true; private String practiceLibrary = "games";
  // Nested practice screens return to the practice library; everything else returns home.
  private final OnBackPressedCallback back = new OnBackPressedCallback(false) { @Override public void handleOnBackPressed(){ if(screen.equals("practice")&&practice!=null)practice=null; else screen=screen.equals("clinic")||screen.equals("matrix")||screen.equals("passers")||screen.startsWith("skill:")?"practice":"home"; render(); }};
  /**
   * The back callback is registered disabled, and render turns it on away from home. A load
   * failure sets a storage flag instead of continuing silently, which keeps Create and the scoring
   * screens disabled. The selected game and practice are restored by looking up their saved ids in
   * the freshly loaded lists; if an id is missing the field stays null, and score or review falls
   * back to home.
   */
  @Override public void onCreate(Bundle b){ super.onCreate(b); getOnBackPressedDispatcher().addCallback(this, back); repository = new GameRepository(getFilesDir()); practiceRepository = new PracticeRepository(getFilesDir()); try { practices = practiceRepository.load(); } catch (Exception error) { practiceStorage=false; } try { games = repository.load(); } catch (Exception error) { storageAvailable=false; } if(b!=null){ screen=b.getString("screen","home"); selectedPlayer=b.getString("selectedPlayer",""); matchTab=b.getString("matchTab","tracking"); String id=b.getString("game"); for(MatchLedger g:games)if(g.id.equals(id))selected=g; } destination=getPreferences(MODE_PRIVATE).getString("destination","live"); if(b!=null){ practiceLibrary=b.getString("practiceLibrary","games"); String pid=b.getString("practice"); for(PracticeGame g:practices)if(g.id.equals(pid))practice=g; athlete=b.getString("athlete",""); } render(); }
  /**
   * Runs on every return to the activity, for example after signing in on AccountActivity, so the
   * header and team switcher reflect the current session.
   */
  @Override protected void onResume(){ super.onResume(); ImportedVideoUploader.get(this).resumeRequested(); refreshAccount(); }
  /**
   * A session that is not authenticated leaves email, list and error empty, which applies the
   * signed-out state. An exception sets only the error and keeps the previous account data. The
   * stored team is looked up under "team:"+email; if it is no longer listed, the first team is
   * used, so a saved "t2" with teams [t1, t3] selects t1. An empty list gives "" and "Choose a
   * team". Results are copied into final locals because the UI lambda needs effectively final
   * values.
   */
  private void refreshAccount(){ if(accountLoading)return; accountLoading=true; accountWorker.execute(() -> { String email=""; String error=""; JSONArray list=new JSONArray(); try{ AccountClient client=new AccountClient(this); JSONObject session=client.request("/api/auth/session",null); if(session.optBoolean("authenticated")){ email=session.optString("email"); list=client.request("/api/teams",null).getJSONArray("teams"); } }catch(Exception exception){ error="Connect to the internet to refresh your team workspace."; } String nextEmail=email, nextError=error; JSONArray nextList=list; runOnUiThread(() -> { accountLoading=false; if(isDestroyed()||isFinishing())return; accountError=nextError; if(nextError.isEmpty()){ accountEmail=nextEmail; accountTeams=nextList; teamId=getSharedPreferences("sideout-workspace",MODE_PRIVATE).getString("team:"+accountEmail,""); JSONObject selectedTeam=null; for(int i=0;i<accountTeams.length();i++)if(accountTeams.optJSONObject(i).optString("id").equals(teamId))selectedTeam=accountTeams.optJSONObject(i); if(selectedTeam==null&&accountTeams.length()>0)selectedTeam=accountTeams.optJSONObject(0); teamId=selectedTeam==null?"":selectedTeam.optString("id"); teamName=selectedTeam==null?"Choose a team":selectedTeam.optString("name"); } if(screen.equals("home"))render(); }); }); }
  /**
   * With no teams loaded, the account screen opens instead. Each label reads "name · role". The
   * choice is stored under the same per-email key that refreshAccount reads, so it survives the
   * next refresh.
   */
  private void chooseTeam(){ if(accountTeams.length()==0){ startActivity(new Intent(this,AccountActivity.class)); return; } String[] labels=new String[accountTeams.length()]; for(int i=0;i<labels.length;i++)labels[i]=accountTeams.optJSONObject(i).optString("name")+" · "+accountTeams.optJSONObject(i).optString("role"); new AlertDialog.Builder(this).setTitle("Your teams").setItems(labels,(d,index)->{ JSONObject team=accountTeams.optJSONObject(index); teamId=team.optString("id"); teamName=team.optString("name"); getSharedPreferences("sideout-workspace",MODE_PRIVATE).edit().putString("team:"+accountEmail,teamId).apply(); render(); }).setNegativeButton("Cancel",null).show(); }
  /**
   * Passes the current team id, which is empty when signed out or when no team is available.
   */
  private void workspace(String section){ WorkspaceActivity.open(this, section, teamId); }
  /**
   * Only ids are stored for the selected game and practice; onCreate resolves them against the
   * reloaded lists.
   */
  @Override protected void onSaveInstanceState(Bundle b){ super.onSaveInstanceState(b); b.putString("screen",screen); b.putString("selectedPlayer",selectedPlayer); b.putString("matchTab",matchTab); if(selected!=null)b.putString("game",selected.id); b.putString("practiceLibrary",practiceLibrary); b.putString("athlete",athlete); if(practice!=null)b.putString("practice",practice.id); }
  /**
   * Converts density-independent pixels to rounded pixels; at density 2.625, dp(20) = 52.5, which
   * rounds to 53.
   */
  private int dp(float v){ return Math.round(getResources().getDisplayMetrics().density*v); }
  /**
   * Throws away the previous hierarchy and installs a new one with setContentView, so any view
   * reference kept from an earlier pass is detached after this runs.
   */
  private void render(){
    // Back is handled here only off home; on home the callback is disabled and the system default
    // applies.
    back.setEnabled(!screen.equals("home"));
    FrameLayout root=new FrameLayout(this); root.setBackgroundColor(BG);
    // Pads the root by the system bars so content is not drawn under them. The insets are returned
    // unconsumed.
    root.setOnApplyWindowInsetsListener((view,insets)->{
      // API 30 and later also include the display cutout through the typed insets API; older
      // releases use the system window inset getters.
      if(Build.VERSION.SDK_INT>=30){ Insets bars=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()); view.setPadding(bars.left,bars.top,bars.right,bars.bottom); }
      else view.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());
      return insets;
    });
    // The -1 and -2 values used throughout are MATCH_PARENT and WRAP_CONTENT.
    LinearLayout shell=new LinearLayout(this); shell.setOrientation(LinearLayout.VERTICAL); root.addView(shell,new FrameLayout.LayoutParams(-1,-1));
    LinearLayout header=new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(20),dp(8),dp(20),dp(8)); header.setBackgroundColor(PANEL);
    ImageView mark=new ImageView(this); mark.setImageResource(R.mipmap.ic_launcher); header.addView(mark,new LinearLayout.LayoutParams(dp(36),dp(36)));
    LinearLayout brandText=new LinearLayout(this); brandText.setOrientation(LinearLayout.VERTICAL); brandText.setPadding(dp(12),0,0,0);
    TextView brand=text("SideOut",26,0xffffffff); brand.setTypeface(null,Typeface.BOLD); brandText.addView(brand);
    // Shows the tagline while signed out and the chosen team name once signed in.
    brandText.addView(text(accountEmail.isEmpty()?"Volleyball. Every play in view.":teamName,12,MUTED));
    header.addView(brandText,new LinearLayout.LayoutParams(0,-2,1)); Button account=SideoutUi.button(this,accountEmail.isEmpty()?"Sign in":"Account",false,()->startActivity(new Intent(this,AccountActivity.class))); header.addView(account); shell.addView(header);
    // The imported video upload status strip sits above every screen, not just home.
    shell.addView(new ImportedVideoUploadStatus(this));
    // The team switcher and the four destination tabs appear only on home.
    if(screen.equals("home")){
      if(!accountEmail.isEmpty()){ Button switcher=SideoutUi.button(this,teamName+" · Switch team",false,this::chooseTeam); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2); params.setMargins(dp(20),dp(12),dp(20),dp(4)); shell.addView(switcher,params); }
      LinearLayout nav=new LinearLayout(this); nav.setPadding(dp(12),dp(8),dp(12),dp(8)); shell.addView(nav);
      String[] values={"live","practice","review","team"}; String[] labels={"Live Game","Practice","Review & Stats","Team"};
      // Each closure captures its own value. The choice is written to preferences so onCreate
      // restores it, then render redraws the selected state.
      for(int i=0;i<values.length;i++){ String value=values[i]; Button b=SideoutUi.button(this,labels[i],destination.equals(value),()->{ destination=value; getPreferences(MODE_PRIVATE).edit().putString("destination",value).apply(); render(); }); b.setTextSize(12); b.setPadding(dp(5),dp(8),dp(5),dp(8)); b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(dp(48)); b.setSelected(destination.equals(value)); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,-2,1); params.setMargins(dp(3),0,dp(3),0); nav.addView(b,params); }
    }
    ScrollView scroller=new ScrollView(this); scroller.setFillViewport(true); 
    // Kept so the practice scoring handlers can read and restore the scroll offset across a
    // rebuild.
    pageScroll=scroller;
    shell.addView(scroller,new LinearLayout.LayoutParams(-1,0,1)); page=new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(20),dp(16),dp(20),dp(28));
    // The passers and skill drill screens get `page` directly with weight 1, so it fills the
    // remaining height without scrolling.
    if(screen.equals("passers")||screen.startsWith("skill:")){ shell.removeView(scroller); page.setPadding(dp(8),0,dp(8),dp(8)); shell.addView(page,new LinearLayout.LayoutParams(-1,0,1)); } else scroller.addView(page);
    // requestApplyInsets runs after setContentView so the new root receives the inset padding.
    // When game storage failed, the score and review screens show only a notice, whatever game is
    // selected.
    setContentView(root); root.requestApplyInsets(); if(!storageAvailable&&(screen.equals("score")||screen.equals("review"))){ label("Your saved games could not be opened. They have been preserved. Scoring is disabled until storage is recovered.",16,0xffffffff); return; }
    // Skill drill screens take over the page and return to the practice library through the
    // supplied callback.
    if(screen.startsWith("skill:")){ new SkillDrillScreen(this,page,()->{screen="practice"; render();},screen.substring(6)); return; }
    // Score and review need a selected game; without one, home is drawn.
    switch(screen){case "practice":practiceScreen();break;case "passers":new PassersServersScreen(this,page,()->{screen="practice";render();});break;case "clinic":new ClinicLibraryScreen(this,page,()->{screen="practice";render();});break;case "matrix":new MatrixAssessmentScreen(this,page,()->{screen="practice";render();});break;case "score":if(selected!=null)scoreboard();else home();break;case "review":if(selected!=null)review();else home();break;default:home();}
  }
  /**
   * Practice, review and team destinations branch out first. Only the live destination reaches the
   * family check and Game Day.
   */
  private void home(){
    if(!accountError.isEmpty())label(accountError,14,MUTED);
    if(destination.equals("practice")){ practiceHome(); return; }
    if(destination.equals("review")){ reviewHome(); return; }
    if(destination.equals("team")){ teamHome(); return; }
    // Finds the team whose id matches teamId; it stays null when signed out or when the id is
    // empty.
    JSONObject selectedTeam=null; for(int i=0;i<accountTeams.length();i++)if(accountTeams.optJSONObject(i).optString("id").equals(teamId))selectedTeam=accountTeams.optJSONObject(i);
    // The family layout replaces Game Day only for parent or athlete roles whose team entry has
    // canEdit false.
    if(selectedTeam!=null&&!selectedTeam.optBoolean("canEdit")&&(selectedTeam.optString("role").equals("parent")||selectedTeam.optString("role").equals("athlete"))){ familyHome(selectedTeam); return; }
    label("Game Day",30,0xffffffff);
    label("Start a game, or pick up where you left off.",16,MUTED);
    // Passes the current team id along, which may be empty.
    action("Upload videos","Choose from Photos or Files and save for analysis later.","upload",()->startActivity(new Intent(this,ImportedVideoActivity.class).putExtra("teamId",teamId)));
    // Games are appended in creation order, so the last element is the newest game.
    if(!games.isEmpty()){ MatchLedger last=games.get(games.size()-1); action("Continue Game",last.title+" · "+last.score().ours+"–"+last.score().theirs,"court",()->{selected=last; screen="score"; render();}); }
    // The button is still added but disabled when stored games could not be read, which prevents a
    // save from overwriting them.
    Button create=button("Create New Game",this::newGame,true); create.setEnabled(storageAvailable); if(!storageAvailable) label("Saved games need storage recovery. Your original files have been preserved.",15,MUTED);
    label("Camera & Stats",21,0xffffffff);
    action("Use as Camera","Film on this device. Pair with an iPad for camera controls.","video",()->startActivity(new Intent(this,LinkedCameraActivity.class)));
    // With no saved games this opens the create dialog, unless storage needs recovery; otherwise it
    // resumes the newest game.
    action("Keep Stats on This Device","Keep score, record contacts and review player statistics.","stats",()->{ if(games.isEmpty()){ if(storageAvailable)newGame(); } else{ selected=games.get(games.size()-1); screen="score"; render(); } });
    action("Explore the demo","Try coach, parent and athlete views. No account needed.","play",()->startActivity(new Intent(this,DemoActivity.class)));
    // Iterates backwards so the newest game is listed first.
    if(!games.isEmpty()){ label("Saved Sessions",21,0xffffffff); for(int i=games.size()-1;i>=0;i--){ MatchLedger g=games.get(i); action(g.title,"Set "+g.score().set+" · "+g.score().ours+"–"+g.score().theirs,"court",()->{selected=g; screen="score"; render();}); } }
    footer();
  }
  /**
   * Each linked athlete profile opens FamilyReviewActivity with the team id and that profile's
   * numeric id.
   */
  private void familyHome(JSONObject team){
    label("Family Review",30,0xffffffff);
    label("Your athlete’s film, moments and coach feedback.",16,MUTED);
    JSONArray profiles=team.optJSONArray("familyAthletes");
    if(profiles==null||profiles.length()==0)label("Ask your coach for an invitation linked to your athlete’s roster profile.",16,MUTED);
    else for(int i=0;i<profiles.length();i++){ JSONObject athlete=profiles.optJSONObject(i); if(athlete!=null)action(athlete.optString("name"),"Open shared plays, feedback and published evaluations.","team",()->startActivity(new Intent(this,FamilyReviewActivity.class).putExtra("teamId",teamId).putExtra("playerId",athlete.optLong("id")))); }
    action("Watch team film","Watch the film your team has shared with your account.","video",()->workspace("film")); action("Team & match stats","Explore team reports and recorded actions.","stats",()->workspace("reports")); action("Schedule & tournaments","See your team’s calendar.","calendar",()->workspace("schedule")); action("Published practice plans","Review the sessions your coaches have shared.","book",()->workspace("practice")); action("Playbook · Keys & Videos","Use the same coaching reference at home.","book",()->workspace("keys")); footer();
  }
  /**
   * Lays out the three practice tools as a tile grid, with three columns at 700dp width or more
   * and two otherwise.
   */
  private void practiceHome(){
    label("Practice",30,0xffffffff);
    label("Plan a session or score a game for every athlete.",16,MUTED);
    action("Practice Plans","Build and review your team’s saved sessions.","book",()->workspace("practice"));
    label("Practice tools",21,0xffffffff);
    String[] titles={"Assessments","Games","Drills"}; String[] details={"Measure one skill at a time","Score team challenges","Find activities by skill"}; String[] icons={"stats","court","book"};
    int columns=getResources().getConfiguration().screenWidthDp>=700?3:2;
    // With two columns, row 0 holds tiles 0 and 1, and row 2 holds tile 2. Because row+1 equals 3
    // there, an empty weighted spacer is added so the lone tile keeps half the width. A tile tap
    // clears the open session and maps index 0, 1 and 2 to the assessments, games and bank
    // libraries.
    for(int row=0;row<titles.length;row+=columns){ LinearLayout line=new LinearLayout(this); for(int i=row;i<Math.min(row+columns,titles.length);i++){ final int index=i; LinearLayout tile=new LinearLayout(this); tile.setOrientation(LinearLayout.VERTICAL); tile.setGravity(Gravity.BOTTOM); tile.setPadding(dp(18),dp(20),dp(16),dp(20)); tile.setBackground(SideoutUi.background(this,PANEL,22)); tile.addView(new SideoutUi.Icon(this,icons[i]),new LinearLayout.LayoutParams(dp(32),dp(32))); TextView name=text(titles[i],20,0xffffffff); name.setTypeface(null,Typeface.BOLD); name.setPadding(0,dp(24),0,dp(6)); tile.addView(name); tile.addView(text(details[i],14,MUTED)); tile.setContentDescription(titles[i]+". "+details[i]); tile.setFocusable(true); tile.setOnClickListener(v->{ practice=null; practiceLibrary=index==0?"assessments":index==1?"games":"bank"; screen="practice"; render(); }); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,-2,1); params.setMargins(dp(5),dp(6),dp(5),dp(6)); line.addView(tile,params); } if(row+1==titles.length&&columns==2)line.addView(new View(this),new LinearLayout.LayoutParams(0,1,1));
      page.addView(line); }
    action("Schedule & tournaments","See your team’s calendar and upcoming practices.","calendar",()->workspace("schedule"));
    footer();
  }
  /**
   * Cloud links open workspace sections. Local games open the read-only review screen, and local
   * practice sessions open directly in scoring.
   */
  private void reviewHome(){
    label("Review & Stats",30,0xffffffff);
    label("Your film, match statistics and practice results.",16,MUTED);
    action("Cloud Film & Review","Watch film, organize folders and review rallies.","video",()->workspace("film"));
    action("Team & match stats","Explore reports and open the recorded actions.","stats",()->workspace("reports"));
    action("Athlete stats","View player profiles and individual performances.","team",()->workspace("athletes"));
    action("Team practice results","Review the results saved to your team account.","stats",()->workspace("practiceStats"));
    // The empty hint appears only when both local lists are empty.
    label("On this device",21,0xffffffff); if(games.isEmpty()&&practices.isEmpty()) label("Your saved games and drill results will appear here.",16,MUTED);
    for(int i=games.size()-1;i>=0;i--){ MatchLedger g=games.get(i); action(g.title,"Set "+g.score().set+" · "+g.score().ours+"–"+g.score().theirs,"court",()->{selected=g; screen="review"; render();}); }
    // Opening a session starts scoring with its first roster entry, or an empty athlete for team
    // kinds.
    for(int i=practices.size()-1;i>=0;i--){ PracticeGame g=practices.get(i); action(g.name,g.reps.size()+" results · "+(g.finished?"Finished":"In progress"),"stats",()->{practice=g; athlete=g.roster.isEmpty()?"":g.roster.get(0); screen="practice"; render();}); }
    // Clears the open session so the practice screen shows the assessments library instead.
    action("Drill Results","Open saved assessments and shared drill scorekeepers.","book",()->{screen="practice"; practice=null; practiceLibrary="assessments"; render();});
    footer();
  }
  private void teamHome(){
    label("Team",30,0xffffffff);
    label("Manage your roster and formations, and stay connected with your team.",16,MUTED);
    // The sign-in card appears only while signed out; the workspace links show either way.
    if(accountEmail.isEmpty())action("Sign in to your team","Use your existing SideOut coach, parent or athlete account.","team",()->startActivity(new Intent(this,AccountActivity.class)));
    action("Roster & athlete profiles","Your team’s players, stats and evaluations.","team",()->workspace("athletes"));
    action("Formations & Team Settings","Edit court formations and passing targets.","court",()->workspace("playbook"));
    action("Playbook · Keys & Videos","Shared coaching reference for your team and families.","book",()->workspace("keys"));
    action("Schedule & tournaments","Review team events and practice dates.","calendar",()->workspace("schedule"));
    action("Team messages","Read and send messages with your team.","team",()->workspace("messages"));
    action("Invitations & members","Manage the team access allowed by your account role.","team",()->workspace("members"));
    footer();
  }
  /**
   * SideoutUi builds the card; this adds it to the current page at full width with 6dp vertical
   * margins.
   */
  private void action(String title,String detail,String icon,Runnable run){ LinearLayout card=SideoutUi.action(this,title,detail,icon,run); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2); params.setMargins(0,dp(6),0,dp(6)); page.addView(card,params); }
  /**
   * Falls back to plain "Android" when the package info cannot be read. Privacy and Support share
   * the row equally and open in an external viewer.
   */
  private void footer(){ String version="Android"; try{version=getPackageManager().getPackageInfo(getPackageName(),0).versionName+" · Android";}catch(PackageManager.NameNotFoundException ignored){} label("SideOut · "+version,12,MUTED); LinearLayout links=new LinearLayout(this); for(String item:new String[]{"Privacy","Support"}) links.addView(SideoutUi.button(this,item,false,()->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://vendor.example"+(item.equals("Privacy")?"/privacy/":"/support/"))))),new LinearLayout.LayoutParams(0,-2,1)); page.addView(links); }
  /**
   * Ignores kinds that SkillDrillScreen does not support. Clears the open session so back from the
   * drill lands on the library.
   */
  void openSkillDrill(String kind){ if(!SkillDrillScreen.supported(kind))return; practice=null; screen="skill:"+kind; render(); }

  /**
   * Runs in two modes: the library when `practice` is null, and the scoring view for the open
   * session otherwise.
   */
  private void practiceScreen(){
    button("‹ Home",()->{screen="home";render();},false); label("Games & Drills",28,0xffffffff); label("Practice stats save on this device, separately from match scores.",15,MUTED);
    // Stops before any session controls are drawn, so nothing can be saved over sessions that
    // could not be read.
    if(!practiceStorage){ label("Saved practice games could not be read. They are preserved; scoring is disabled.",16,0xffffffff); return; }
    if(practice==null){
      LinearLayout tabs=new LinearLayout(this); page.addView(tabs);
      // Each tab captures its own key. A tap switches the library and re-renders without saving.
      for(String tab:new String[]{"assessments","games","bank"}){ Button button=new Button(this); button.setText(tab.equals("bank")?"Drills":tab.equals("games")?"Games":"Assessments"); button.setSelected(practiceLibrary.equals(tab)); button.setOnClickListener(v->{practiceLibrary=tab; render();}); tabs.addView(button,new LinearLayout.LayoutParams(0,-2,1)); }
      // The drill bank embeds the clinic library in library mode; its back callback switches to
      // the games tab.
      if(practiceLibrary.equals("bank")){ new ClinicLibraryScreen(this,page,()->{practiceLibrary="games";render();},true); return; }
      // Assessments open skill drills or the passers screen. The games tab lists fixed skill
      // kinds, then every PracticeGame kind except PASSING. FIRST_BALL opens the matrix screen,
      // and the other kinds ask for a new session; newPractice renders on its own, hence the early
      // return.
      if(practiceLibrary.equals("assessments")){ label("Skill assessments",22,0xffffffff); button("Serving · Serving Assessment",()->openSkillDrill("serving-assessment"),false); button("Hitting · Trash can",()->openSkillDrill("trash-can"),false); button("Passing · Passers vs. servers",()->{screen="passers";render();},false); } else { label("Games · team scores & challenges",20,0xffffffff); for(String kind:new String[]{"spikers-diggers","ten-ten-fifteen","clock-serve-receive"})button(kind.equals("spikers-diggers")?"Spikers vs. diggers":kind.equals("trash-can")?"Trash can":kind.equals("clock-serve-receive")?"Clock serve receive":"10-10-15",()->{screen="skill:"+kind;render();},false); for(PracticeGame.Kind kind:PracticeGame.Kind.values())if(kind!=PracticeGame.Kind.PASSING)button(kind.title,()->{if(kind==PracticeGame.Kind.PASSING)screen="passers";else if(kind==PracticeGame.Kind.FIRST_BALL)screen="matrix";else{newPractice(kind);return;}render();},false); }
      label("Saved practice sessions",22,0xffffffff);
      // Lists the newest first. Selecting a session starts with its first roster entry.
      for(int i=practices.size()-1;i>=0;i--){ PracticeGame item=practices.get(i); button(item.name+" · "+item.reps.size()+" results",()->{practice=item;athlete=item.roster.isEmpty()?"":item.roster.get(0);render();},false); }
      return;
    }
    // From here on, a session is open. Every change follows the same pattern: change the field,
    // save, and restore the old value if the save fails.
    PracticeGame game=practice;
    button("‹ Games & Drills",()->{practice=null;render();},false); label(game.name,24,0xffffffff);
    // The rules text is chosen by kind: individual kinds, WASH, FIRST_BALL, or the default rally
    // game.
    label((game.kind.individual()?"10 reps each. Target / kill = 3, in play = 1, error = 0. Passing uses 0–3 ratings.":game.kind==PracticeGame.Kind.WASH?"Win both balls for a point; split balls wash. Play to 10, win by two.":game.kind==PracticeGame.Kind.FIRST_BALL?"Matrix points game: first-ball kill = 2, other rallies = 1. Play to 10, win by two.":"Win a rally for 1. Challengers rotate. Play to 10, win by two."),15,MUTED);
    if(game.kind.individual()){
      if(game.kind==PracticeGame.Kind.SERVING){
        // Toggles between rotating and staying on the server; the old value comes back if saving
        // fails. Disabled once the session is finished.
        button(game.rotateServers?"Server turns: Rotate servers":"Server turns: Stay on this server",()->{boolean old=game.rotateServers;game.rotateServers=!old;if(!savePractices())game.rotateServers=old;render();},false).setEnabled(!game.finished);
        // An empty or non-numeric entry throws from parseInt, and values outside 1–50 throw on
        // purpose; both end in the error dialog. So "0" is rejected and "12" is saved, reverting
        // to the old count if the save fails.
        if(game.rotateServers)button("Rotate every "+game.servesPerTurn+" serves · change",()->{EditText input=new EditText(this);input.setInputType(InputType.TYPE_CLASS_NUMBER);input.setText(""+game.servesPerTurn);new AlertDialog.Builder(this).setTitle("Serves per turn · 1–50").setView(input).setNegativeButton("Cancel",null).setPositiveButton("Save",(dialog,which)->{try{int value=Integer.parseInt(input.getText().toString());if(value<1||value>50)throw new IllegalArgumentException();int old=game.servesPerTurn;game.servesPerTurn=value;if(!savePractices())game.servesPerTurn=old;render();}catch(Exception error){showError("Choose 1–50 serves per turn.");}}).show();},false).setEnabled(!game.finished);
        label(game.rotateServers?"Rotate after your chosen number of serves or a player’s rep target. Tap any player to change servers.":"This player keeps serving. Tap another player when ready to switch.",14,MUTED);
        // Warns when the current server has used their reps but other players have not reached the
        // session target yet.
        if(game.attempts(athlete)>=game.target&&!game.targetReached())label("This server has finished. Choose another player.",16,ACCENT);
      }
      // Each line shows a "✓ " mark for the current athlete, then attempts out of target. Passing
      // shows the average rating, so 7 points over 3 attempts gives "2.33 avg"; zero attempts
      // shows a dash instead of dividing by zero. Locale.US keeps a decimal point. Tapping a line
      // makes that player the athlete.
      for(String player:game.roster){ StringBuilder line=new StringBuilder().append(player.equals(athlete)?"✓ ":"").append(player).append(" · ").append(game.attempts(player)).append("/").append(game.target).append(" · "); if(game.kind==PracticeGame.Kind.PASSING) line.append(game.attempts(player)==0?"—":String.format(Locale.US,"%.2f",(double)game.points(player)/game.attempts(player))).append(" avg"); else line.append(game.points(player)).append(" pts"); button(line.toString(),()->{athlete=player;render();},false); }
      label("Scoring: "+athlete,20,ACCENT);
      if(game.kind==PracticeGame.Kind.SERVING){
        // A null target zone is shown and used as zone 1.
        TextView target=text("Target: Zone "+(game.serveTargetZone==null?1:game.serveTargetZone)+" · hold a zone to change",16,ACCENT); page.addView(target);
        // A drag records a serve. A held zone becomes the new target, with rollback if the save
        // fails; the zone actually stored is returned so the court shows it and the label is
        // updated in place.
        ServingTargetCourt court=new ServingTargetCourt(this,game.serveTargetZone==null?1:game.serveTargetZone,athlete,new ServingTargetCourt.Listener(){@Override public void serve(ServeTarget.Landing landing){practiceServe(landing);}@Override public int target(int zone){Integer old=game.serveTargetZone;game.serveTargetZone=zone;if(!savePractices())game.serveTargetZone=old;int storedZone=game.serveTargetZone==null?1:game.serveTargetZone;target.setText("Target: Zone "+storedZone+" · hold a zone to change");return storedZone;}});
        // Disabled once the session is finished, the session target is reached, or this athlete
        // has used all their reps.
        court.setEnabled(!game.finished&&!game.targetReached()&&game.attempts(athlete)<game.target); page.addView(court,new LinearLayout.LayoutParams(-1,-2));
        // Zone buttons 1–6 each capture their own zone and update the court and label directly
        // without a full re-render.
        LinearLayout zones=new LinearLayout(this); for(int zone=1;zone<=6;zone++){ int selectedZone=zone; Button zoneButton=new Button(this); zoneButton.setText(""+zone); zoneButton.setContentDescription("Target Zone "+zone); zoneButton.setEnabled(!game.finished&&!game.targetReached()); zoneButton.setOnClickListener(v->{Integer old=game.serveTargetZone;game.serveTargetZone=selectedZone;if(!savePractices())game.serveTargetZone=old;int storedZone=game.serveTargetZone==null?1:game.serveTargetZone;court.target(storedZone);target.setText("Target: Zone "+storedZone+" · hold a zone to change");}); zones.addView(zoneButton,new LinearLayout.LayoutParams(0,-2,1)); }
        page.addView(zones); label("Drag from the service line to the landing spot. Release to score. Server changes follow your turn setting. Target = 3 · in = 1 · error = 0.",14,MUTED);
      }
      // Outcome buttons follow the same enabled rules as the court.
      for(String outcome:game.kind.outcomes())button(outcome,()->practiceResult(athlete,outcome),true).setEnabled(!game.finished&&!game.targetReached()&&game.attempts(athlete)<game.target);
    } else { PracticeGame.Score score=game.score(); label("Group A  "+score.a+" : "+score.b+"  Group B",28,ACCENT); if(score.pending!=null)label("Ball 1 won by Group "+score.pending.toUpperCase()+". Play ball 2.",16,MUTED); for(String side:new String[]{"a","b"}){ button("Group "+side.toUpperCase()+" wins rally",()->practiceResult(side,"Rally"),true).setEnabled(!game.finished&&!game.targetReached()); if(game.kind==PracticeGame.Kind.FIRST_BALL)button("Receiving Group "+side.toUpperCase()+" first-ball kill +2",()->practiceResult(side,"First-ball kill"),false).setEnabled(!game.finished&&!game.targetReached()); } }
    if(game.targetReached())label("Target reached · finish and save",18,ACCENT);
    // Disabled when no reps exist, so the remove never runs on an empty list. A failed save puts
    // the rep back. A successful undo makes the removed rep's athlete current again, so it can be
    // re-scored.
    Button undo=button("Undo last result",()->{PracticeGame.Rep removed=game.reps.remove(game.reps.size()-1);if(!savePractices())game.reps.add(removed);else athlete=removed.athlete;render();},false); undo.setEnabled(!game.finished&&!game.reps.isEmpty());
    // Flips the finished flag, and flips it back if the save fails.
    button(game.finished?"Reopen to correct":"Finish & save",()->{game.finished=!game.finished;if(!savePractices())game.finished=!game.finished;render();},false);
  }
  /**
   * The roster box is added only for individual kinds, so team kinds start with an empty roster.
   */
  private void newPractice(PracticeGame.Kind kind){
    LinearLayout form=new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(dp(16),0,dp(16),0); EditText nameInput=new EditText(this); nameInput.setHint("Session name"); form.addView(nameInput); EditText rosterInput=new EditText(this); rosterInput.setHint("One athlete per line: #1 Name"); if(kind.individual())form.addView(rosterInput);
    // Rows are trimmed, and blank or repeated rows are dropped, so "#1 Ana", "", "#1 Ana", "#2 Bo"
    // gives [#1 Ana, #2 Bo]. A blank name falls back to the kind title, and each session gets a
    // target of 10. The session is added before saving and removed again if the save fails, so the
    // list matches disk.
    new AlertDialog.Builder(this).setTitle(kind.title).setView(form).setNegativeButton("Cancel",null).setPositiveButton("Start",(d,w)->{ ArrayList<String> roster=new ArrayList<>(); for(String row:rosterInput.getText().toString().split("\\n")){String trimmed=row.trim(); if(!trimmed.isEmpty()&&!roster.contains(trimmed))roster.add(trimmed);} if(kind.individual()&&roster.isEmpty()){showError("Enter at least one athlete.");return;} String name=nameInput.getText().toString().trim(); if(name.isEmpty())name=kind.title; PracticeGame game=new PracticeGame(UUID.randomUUID().toString(),name,kind,10,roster); practices.add(game); if(savePractices()){practice=game;athlete=roster.isEmpty()?"":roster.get(0);render();}else practices.remove(game); }).show();
  }
  /**
   * Writes the whole practice list. On failure it shows the storage message and returns false so
   * callers can roll back.
   */
  private boolean savePractices(){ try{practiceRepository.save(practices);return true;}catch(Exception error){showError("Practice could not be saved. Check available storage.");return false;} }
  /**
   * Reads the scroll offset before the rebuild and restores it in a post, after the new layout
   * exists. A failed save removes the last rep. Serving moves to the next server only after a
   * successful save. Any exception from recording shows its message.
   */
  private void practiceResult(String athlete,String outcome){ try{ int top=pageScroll.getScrollY(); practice.record(athlete,outcome); if(!savePractices())practice.reps.remove(practice.reps.size()-1); else if(practice.kind==PracticeGame.Kind.SERVING)nextServer(athlete); render(); pageScroll.post(()->pageScroll.scrollTo(0,top)); }catch(Exception error){showError(error.getMessage());}}
  /**
   * PracticeGame decides who serves next from the player who just served.
   */
  private void nextServer(String served){ athlete=practice.serverAfterResult(served); }
  /**
   * The server is captured first, because nextServer replaces `athlete` before the rebuild.
   */
  private void practiceServe(ServeTarget.Landing landing){ try{ int top=pageScroll.getScrollY(); String served=athlete; practice.recordServe(served,landing); if(!savePractices())practice.reps.remove(practice.reps.size()-1); else nextServer(served); render(); pageScroll.post(()->pageScroll.scrollTo(0,top)); }catch(Exception error){showError(error.getMessage());}}

  private void newGame(){
    // Names are limited to 120 characters on a single line.
    EditText input=new EditText(this); input.setSingleLine(true); input.setHint("Game name"); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
    new AlertDialog.Builder(this).setTitle("Create New Game").setView(input).setMessage("Scores and player contacts save on this device. Camera recording is available separately from Home.").setNegativeButton("Cancel",null).setPositiveButton("Create",(dialog,which)->{
      // A blank name becomes "Game " plus the next count, so with two saved games it becomes "Game
      // 3".
      String name=input.getText().toString().trim(); if(name.isEmpty())name="Game "+(games.size()+1);
      // Tags the game with the team chosen at creation, which shareMatchStats later requires. The
      // game is removed from the list if the save throws, so memory matches disk.
      MatchLedger game=new MatchLedger(name); game.tracking.teamID=teamId; game.tracking.teamName=teamName; games.add(game); try{repository.save(games);selected=game;screen="score";render();}catch(Exception error){games.remove(game);showError("Game could not be saved. Check available storage.");}
    }).show();
  }
  /**
   * The header, tabs and score buttons always show. The stats and rallies tabs return early, and
   * only the tracking tab draws the court and the contact controls.
   */
  private void scoreboard(){
    button("Home",()->{screen="home";render();},false); label(selected.title,26,0xffffffff); MatchLedger.Score s=selected.score(); label("Set "+s.set+" · Rotation "+s.rotation+" · "+(s.serving?"Our serve":"Opponent serve"),16,MUTED);
    // Tab keys are the lowercased names, matching the "tracking", "stats" and "rallies" values
    // kept in matchTab.
    LinearLayout tabs=new LinearLayout(this); for(String name:new String[]{"Tracking","Stats","Rallies"}){ String value=name.toLowerCase(Locale.ROOT); Button b=SideoutUi.button(this,name,matchTab.equals(value),()->{matchTab=value;render();}); tabs.addView(b,new LinearLayout.LayoutParams(0,-2,1)); } page.addView(tabs);
    // Both score buttons are disabled once the set is finished.
    LinearLayout row=new LinearLayout(this); scoreButton(row,"US",s.ours,MatchLedger.Event.OUR_POINT,!s.finished); scoreButton(row,"OPP",s.theirs,MatchLedger.Event.THEIR_POINT,!s.finished); page.addView(row);
    if(s.finished) label("Set complete · "+(s.ours>s.theirs?"We won":"Opponent won"),20,ACCENT);
    if(matchTab.equals("stats")){ matchStats(); return; } if(matchTab.equals("rallies")){ matchRallies(); return; }
    // At 800dp width or more, the court and controls sit side by side with weights 3 and 2;
    // otherwise they stack.
    LinearLayout content=new LinearLayout(this); boolean wide=getResources().getConfiguration().screenWidthDp>=800; content.setOrientation(wide?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL); page.addView(content);
    LinearLayout court=new LinearLayout(this); court.setOrientation(LinearLayout.VERTICAL); content.addView(court,wide?new LinearLayout.LayoutParams(0,-2,3):new LinearLayout.LayoutParams(-1,-2));
    // Temporarily points `page` at the court column so the helpers add there; `saved` restores it
    // afterwards. The lineup cannot be edited while contacts are pending.
    LinearLayout saved=page; page=court; button(selected.tracking.roster().isEmpty()?"Set up on-court lineup":"On-court lineup · edit",this::editMatchRoster,false).setEnabled(selected.tracking.pending().isEmpty());
    if(selected.tracking.roster().isEmpty()) label("Add your six players, then tap a player on the court to record a contact.",16,MUTED); else drawMatchCourt(s); page=saved;
    LinearLayout controls=new LinearLayout(this); controls.setOrientation(LinearLayout.VERTICAL); if(wide)controls.setPadding(dp(18),0,0,0); content.addView(controls,wide?new LinearLayout.LayoutParams(0,-2,2):new LinearLayout.LayoutParams(-1,-2)); page=controls;
    // A stale or empty selectedPlayer gives null, which shows "This rally" and disables every
    // action button.
    MatchTracking.Player picked=null; for(MatchTracking.Player p:selected.tracking.roster())if(p.id.equals(selectedPlayer))picked=p; label(picked==null?"This rally":"#"+picked.number+" "+picked.name,20,0xffffffff);
    // The "hit" action is labelled Attack; other actions have their first letter capitalised.
    for(String action:MatchTracking.ACTIONS){ Button b=button(action.equals("hit")?"Attack":action.substring(0,1).toUpperCase(Locale.ROOT)+action.substring(1),()->contactOutcome(action),false); b.setEnabled(picked!=null&&!s.finished); }
    // Lists the contacts recorded for the unfinished rally, then returns `page` to the outer
    // column.
    for(MatchTracking.Contact c:selected.tracking.pending()) label("#"+c.player+" · "+c.action+" · "+c.result+(c.rating==null?"":" · "+c.rating),14,MUTED); page=saved;
    // Shown only at 0–0. It sends the event for the opposite side, switching who serves first.
    if(s.ours==0&&s.theirs==0) button("First serve: "+(s.serving?"Us":"Opponent"),()->mutate(s.serving?MatchLedger.Event.RECEIVE_FIRST:MatchLedger.Event.SERVE_FIRST),false).setEnabled(selected.tracking.pending().isEmpty());
    // Pending contacts are undone first, one at a time. Only when none remain does it undo the
    // last ledger event through mutate(null).
    Button undo=button("Undo last action",()->{ if(selected.tracking.pending().isEmpty())mutate(null); else trackingChange(()->selected.tracking.undoContact()); },false); undo.setEnabled(!selected.events().isEmpty()||!selected.tracking.pending().isEmpty());
    // Confirms before moving to the next set. Styled as primary once the set is finished, and
    // disabled while contacts are pending.
    button("New set",()->new AlertDialog.Builder(this).setTitle("Start next set?").setMessage("The current score and contacts stay in this game’s history.").setNegativeButton("Cancel",null).setPositiveButton("Start set "+(s.set+1),(d,w)->mutate(MatchLedger.Event.NEXT_SET)).show(),s.finished).setEnabled(selected.tracking.pending().isEmpty());
    label("Stats-only game · Camera recording is opened separately from Home.",13,MUTED);
  }
  private void drawMatchCourt(MatchLedger.Score scoreForCourt){
    // A court tap selects the player and re-renders.
    page.addView(new MatchCourtView(this,selected,selectedPlayer,id->{selectedPlayer=id;render();
      // On narrow screens the action buttons are below the court, so a chooser opens instead. The
      // chosen index picks the same position in MatchTracking.ACTIONS, so these labels must stay
      // in that list's order.
      if(getResources().getConfiguration().screenWidthDp<800){ String[] choices={"Serve","Pass","Set","Attack","Block","Dig"}; new AlertDialog.Builder(this).setTitle("Record a contact").setItems(choices,(d,index)->contactOutcome(MatchTracking.ACTIONS.get(index))).setNegativeButton("Cancel",null).show(); }
    }),new LinearLayout.LayoutParams(-1,-2));
  }
  private void contactOutcome(String action){
    // The result codes offered depend on the action; actions other than serve and hit get only
    // continued, error and unknown.
    String[] outcomes; if(action.equals("serve"))outcomes=new String[]{"inCourt","ace","out","net","unknown"}; else if(action.equals("hit"))outcomes=new String[]{"continued","kill","out","net","blocked","error","unknown"}; else outcomes=new String[]{"continued","error","unknown"};
    // Pass and dig ask for a quality rating instead: index i becomes rating 3−i. So "2 · Playable"
    // stores 2 with "continued", "0 · Error" stores 0 with "error", and "Unrated" stores a null
    // rating with "continued".
    if(action.equals("pass")||action.equals("dig")){ String[] ratings={"3 · Excellent","2 · Playable","1 · Limited","0 · Error","Unrated"}; new AlertDialog.Builder(this).setTitle(action.equals("pass")?"Pass quality":"Dig quality").setItems(ratings,(d,which)->trackingChange(()->selected.tracking.record(selectedPlayer,action,which==3?"error":"continued",which==4?null:(3-which)))).setNegativeButton("Cancel",null).show(); return; }
    String[] labels=new String[outcomes.length]; for(int i=0;i<outcomes.length;i++)labels[i]=resultTitle(outcomes[i]);
    // Shows readable labels but records the raw result code at the same index.
    new AlertDialog.Builder(this).setTitle(action.equals("hit")?"Attack result":action+" result").setItems(labels,(d,index)->trackingChange(()->selected.tracking.record(selectedPlayer,action,outcomes[index],null))).setNegativeButton("Cancel",null).show();
  }
  /**
   * Codes without a mapping are shown as they are.
   */
  private String resultTitle(String value){ switch(value){case "inCourt":return "In play";case "continued":return "Play continues";case "ace":return "Ace";case "kill":return "Kill";case "out":return "Out";case "net":return "Net";case "blocked":return "Blocked";case "error":return "Error";case "unknown":return "Unknown / not recorded";default:return value;} }
  /**
   * Copies the game before the change. On any failure, including a failed save or render, the copy
   * replaces the game in the list and in `selected`, so both still refer to the same object.
   */
  private void trackingChange(Runnable change){ MatchLedger old=selected.copy(); try{ change.run(); repository.save(games); render(); }catch(Exception error){ games.set(games.indexOf(selected),old); selected=old; showError(error.getMessage()==null?"The change could not be saved. Your previous game has been kept.":error.getMessage()); } }
  /**
   * The Save listener is set in onShow so a validation error does not close the dialog. Each
   * non-blank line splits at its first whitespace run, so "7 Avery Lee" gives "7" and "Avery Lee",
   * while "7" alone is rejected. A matching jersey number keeps the existing player id. Fewer than
   * six players is rejected, and a throwaway MatchTracking checks the list before the real one
   * changes. The team roster fetch keeps only one- or two-digit jerseys and fills the box only
   * while the dialog is still showing.
   */
  private void editMatchRoster(){ EditText input=new EditText(this); input.setMinLines(6); input.setHint("One player per line: 7 Avery\nFirst six are starting positions 1–6."); StringBuilder existing=new StringBuilder(); for(MatchTracking.Player p:selected.tracking.roster())existing.append(p.number).append(" ").append(p.name).append("\n"); input.setText(existing); AlertDialog dialog=new AlertDialog.Builder(this).setTitle("On-court lineup").setMessage("First six players start in positions 1–6. Changes apply to future rallies; recorded lineups stay saved.").setView(input).setNegativeButton("Cancel",null).setNeutralButton("Use team roster",null).setPositiveButton("Save lineup",null).create(); dialog.setOnShowListener(d->{ dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{ ArrayList<MatchTracking.Player> players=new ArrayList<>(); try{ for(String line:input.getText().toString().split("\n"))if(!line.trim().isEmpty()){String[] parts=line.trim().split("\\s+",2); if(parts.length!=2)throw new IllegalArgumentException("Enter a jersey number and name on each line."); String id=UUID.randomUUID().toString(); for(MatchTracking.Player p:selected.tracking.roster())if(p.number.equals(parts[0]))id=p.id; players.add(new MatchTracking.Player(id,parts[0],parts[1]));} if(players.size()<6)throw new IllegalArgumentException("Enter at least six players for the court."); MatchTracking probe=new MatchTracking(); probe.roster(players); trackingChange(()->selected.tracking.roster(players)); dialog.dismiss(); }catch(Exception error){input.setError(error.getMessage());} }); dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v->{ if(teamId.isEmpty()){input.setError("Sign in and choose your coaching team first.");return;} dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false); accountWorker.execute(()->{ String roster="",error=""; try{ JSONArray players=new AccountClient(this).request("/api/team-players?scope=club&teamId="+Uri.encode(teamId),null).getJSONArray("players"); StringBuilder text=new StringBuilder(); for(int i=0;i<players.length();i++){JSONObject p=players.getJSONObject(i); String jersey=p.optString("jersey_number"); if(jersey.matches("[0-9]{1,2}"))text.append(jersey).append(" ").append(p.optString("player_name")).append("\n");} roster=text.toString(); if(roster.isEmpty())error="No numbered team players are available."; }catch(Exception problem){error="Could not load your authorized team roster.";} String loadedRoster=roster,message=error; runOnUiThread(()->{ if(isDestroyed()||!dialog.isShowing())return; dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true); if(message.isEmpty())input.setText(loadedRoster); else input.setError(message);}); }); }); }); dialog.show(); }
  /**
   * `keys` and `labels` are parallel arrays; each key is passed to MatchTracking.stat.
   */
  private void matchStats(){ label("Recorded player statistics",20,0xffffffff); String[] keys={"attackKills","attackErrors","attackAttempts","attackEfficiency","serveAces","serveErrors","serveAttempts","serveIn","passAttempts","passAverage","setAttempts","setErrors","digs","digErrors","blocks","digAverage"}; String[] labels={"Kills","Attack errors","Attacks","Hitting efficiency","Aces","Serve errors","Serves","Serve in","Passes","Pass average","Sets","Set errors","Digs","Dig errors","Blocks","Dig average"};
    // Insertion order fixes the sections: team total first under an empty key, then the current
    // roster, then players seen only in past rally lineups. putIfAbsent keeps the current roster's
    // label.
    LinkedHashMap<String,String> players=new LinkedHashMap<>(); players.put("","Team total"); for(MatchTracking.Player p:selected.tracking.roster())players.put(p.id,"#"+p.number+" "+p.name); for(MatchTracking.Rally r:selected.tracking.rallies())for(MatchTracking.Player p:r.lineup)players.putIfAbsent(p.id,"#"+p.number+" "+p.name);
    // The empty key matches every contact; other keys match by athlete id. Even indexes end with a
    // separator and odd ones with a newline, so the stats print two per line.
    for(Map.Entry<String,String> player:players.entrySet()){ label(player.getValue(),19,ACCENT); ArrayList<MatchTracking.Contact> contacts=new ArrayList<>(); for(MatchTracking.Contact c:selected.tracking.contacts())if(player.getKey().isEmpty()||player.getKey().equals(c.athleteID))contacts.add(c); StringBuilder text=new StringBuilder(); for(int i=0;i<keys.length;i++)text.append(labels[i]).append(": ").append(MatchTracking.stat(contacts,keys[i])).append(i%2==0?"    ·    ":"\n"); label(text.toString(),15,0xffffffff); }
    label("Unrated passes and digs are excluded from averages. Hitting efficiency is (kills − errors) ÷ attempts.",13,MUTED);
  }
  /**
   * Lists the newest first but keeps chronological numbers, so with five rallies "Rally 5" comes
   * first.
   */
  private void matchRallies(){ label("Saved rallies",21,0xffffffff); if(selected.tracking.rallies().isEmpty())label("Tap a score to finish and save a rally.",16,MUTED); for(int i=selected.tracking.rallies().size()-1;i>=0;i--){ MatchTracking.Rally rally=selected.tracking.rallies().get(i); label("Rally "+(i+1)+" · Set "+rally.set+" · R"+rally.rotation+" · "+(rally.ours?"Our point":"Opponent point"),18,ACCENT); for(MatchTracking.Contact c:rally.contacts)label("#"+c.player+" · "+c.action+" · "+resultTitle(c.result)+(c.rating==null?"":" · "+c.rating),15,0xffffffff); } }
  /**
   * The two buttons share the row equally at a fixed 76dp height. The content description gives
   * the side and the current score.
   */
  private void scoreButton(LinearLayout row,String label,int value,MatchLedger.Event event,boolean enabled){ Button b=new Button(this); b.setText(label+"   "+value+"   +"); b.setTextSize(24); b.setTextColor(ACCENT); b.setBackground(panel()); b.setEnabled(enabled); b.setAllCaps(false); b.setContentDescription("Add a point for "+(label.equals("US")?"us":"opponent")+", current score "+value); b.setOnClickListener(v->mutate(event)); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,dp(76),1); params.setMargins(dp(4),dp(14),dp(4),dp(10)); row.addView(b,params); }
  /**
   * A null event means undo. Rollback matches trackingChange, with a fixed message.
   */
  private void mutate(MatchLedger.Event event){ MatchLedger old=selected.copy(); try{ if(event==null)selected.undo(); else selected.append(event); repository.save(games); render(); }catch(Exception error){ games.set(games.indexOf(selected),old); selected=old; showError("Change was not saved. Your previous score has been kept."); } }
  /**
   * Sharing needs a game tagged with a team and no pending contacts. The stats and rally buttons
   * reopen the scoreboard on the matching tab.
   */
  private void review(){ button("‹ Home",()->{screen="home";render();},false); label(selected.title,26,0xffffffff); label("Saved scores",18,MUTED); for(MatchLedger.Score score:selected.sets())label("Set "+score.set+"     US "+score.ours+" — "+score.theirs+" OPP",24,0xffffffff); button("Continue scoring",()->{screen="score";render();},true); button("Share saved stats to team",this::shareMatchStats,false).setEnabled(!selected.tracking.teamID.isEmpty()&&selected.tracking.pending().isEmpty()); button("Player statistics",()->{screen="score";matchTab="stats";render();},false); button("Rally history",()->{screen="score";matchTab="rallies";render();},false); label("Scores, contacts and rally lineups are stored on this device.",14,MUTED); }
  /**
   * The copy is taken before the dialog opens, so corrections made while it is open are not sent.
   * The upload runs on the account worker, and the result dialog is skipped if the activity is
   * finishing or destroyed.
   */
  private void shareMatchStats(){ if(selected==null||selected.tracking.teamID.isEmpty())return; MatchLedger snapshot=selected.copy(); new AlertDialog.Builder(this).setTitle("Share this saved game’s stats?").setMessage("Save a fixed report to this game’s original team. Your account must still have coaching access. Later local corrections do not replace a previously shared report.").setNegativeButton("Cancel",null).setPositiveButton("Share stats",(dialog,which)->{ Toast.makeText(this,"Sharing saved stats…",Toast.LENGTH_SHORT).show(); accountWorker.execute(()->{ String message; try{ JSONObject body=new JSONObject().put("gameId",snapshot.id).put("teamId",snapshot.tracking.teamID).put("name",snapshot.title).put("snapshot",GameRepository.snapshot(snapshot)).put("videoMap",new JSONObject()); new AccountClient(this).request("/api/native-games",body); message="Saved stats are available in your team’s reports."; }catch(Exception error){ message="Could not share stats: "+error.getMessage(); } String result=message; runOnUiThread(()->{ if(isDestroyed()||isFinishing())return; new AlertDialog.Builder(this).setTitle("Team report").setMessage(result).setPositiveButton("Done",null).show(); }); }); }).show(); }
  /**
   * setTextSize with a plain number uses scaled pixels.
   */
  private TextView text(String value,int size,int color){ TextView view=new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); return view; }
  /**
   * Adds a padded text view to whatever `page` currently points at.
   */
  private void label(String value,int size,int color){ TextView view=text(value,size,color); view.setPadding(0,dp(14),0,dp(8)); page.addView(view); }
  /**
   * Returns a new drawable on each call, because button recolours it for primary buttons and a
   * shared drawable would recolour every button.
   */
  private GradientDrawable panel(){GradientDrawable shape=new GradientDrawable();shape.setColor(PANEL);shape.setCornerRadius(dp(16));return shape;}
  /**
   * Appends a full-width button to the current page and returns it so callers can set its enabled
   * state.
   */
  private Button button(String text,Runnable action,boolean primary){ Button b=new Button(this); b.setText(text); b.setTextSize(17); b.setAllCaps(false); b.setMinHeight(dp(56)); b.setGravity(Gravity.CENTER); b.setTextColor(primary?BG:0xffffffff); GradientDrawable shape=panel(); if(primary)shape.setColor(ACCENT); b.setBackground(shape); b.setPadding(dp(12),dp(10),dp(12),dp(10)); b.setOnClickListener(v->action.run()); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2); params.setMargins(0,dp(6),0,dp(6)); page.addView(b,params); return b; }
  /**
   * Shutting down the worker rejects new tasks; UI callbacks from tasks already running check
   * isDestroyed before touching views.
   */
  @Override protected void onDestroy(){ accountWorker.shutdown(); super.onDestroy(); }
  /**
   * Every failure message here appears under the same "Unable to save" title.
   */
  private void showError(String message){ new AlertDialog.Builder(this).setTitle("Unable to save").setMessage(message).setPositiveButton("OK",null).show(); }
}
