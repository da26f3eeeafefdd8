/*
 * Describes a cape animation stored as three image pages, parsed from an animation.brisarixSurface
 * object with format 2. It validates the cell size, regions, view range and clock, and checks byte
 * budgets for the pages and the GPU ring. sourceCell locates a frame and view in those pages, and
 * window maps seconds to the frames and ring slot to show. shaderParameters packs that window and
 * one region into 16 floats.
 */
package com.brisarix.client.cosmetics.cape;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Set;

/** Format-2 surface atlas metadata for three persistent pages. */
public record CapeHdSurfaceAtlas(int cellWidth,int cellHeight,int columns,int frames,int views,double minView,double maxView,
double loop,double samplePhase,CapeSurfaceAtlas.Rect cape,CapeSurfaceAtlas.Rect elytra,boolean emissiveAlpha) {
 /**
  * KEYS lists every field parse accepts; any other key in the object is reported as an error.
  */
 public static final long MAX_PAGE_BYTES=48L*1024*1024; public static final int SLOTS=3; private static final Set<String> KEYS=Set.of("format","cell","columns","frames","views","minView","maxView","loop","samplePhase","pages","cape","elytra","emissiveAlpha");
 /**
  * Each of the three pages holds ceil(frames/3) frames for all views, in a row-major grid that is
  * columns cells wide. Example: frames 10, views 9 and columns 8 give 4 frames per page, 36 cells
  * and 5 rows. Products are taken in long so the budget checks cannot overflow.
  */
 public CapeHdSurfaceAtlas { if(cellWidth<1||cellWidth>1024||cellHeight<1||cellHeight>1024||columns<1||columns>32||frames<1||frames>512||(views!=1&&views!=9)||!Double.isFinite(minView)||!Double.isFinite(maxView)||minView<-1.4||maxView>1.4||maxView-minView<.1||!Double.isFinite(loop)||loop<.5||loop>120||!Double.isFinite(samplePhase)||samplePhase<0||samplePhase>=loop||!fits(cape,cellWidth,cellHeight)||!fits(elytra,cellWidth,cellHeight)||overlaps(cape,elytra)) throw new IllegalArgumentException("invalid HD surface dimensions/clock"); int per=(frames+2)/3; long width=(long)columns*cellWidth,height=(((long)views*per+columns-1)/columns)*cellHeight; if(width>4096||height>16384||width*height*4>MAX_PAGE_BYTES||(long)cellWidth*cellHeight*views*3*4>MAX_PAGE_BYTES) throw new IllegalArgumentException("HD surface page/ring exceeds bounded image budget"); }
 /**
  * Both helpers treat rectangles as half-open, so cape and elytra may share an edge but not
  * overlap, and each must lie inside one cell.
  */
 private static boolean fits(CapeSurfaceAtlas.Rect r,int w,int h){return r!=null&&r.x()>=0&&r.y()>=0&&r.width()>0&&r.height()>0&&(long)r.x()+r.width()<=w&&(long)r.y()+r.height()<=h;} private static boolean overlaps(CapeSurfaceAtlas.Rect a,CapeSurfaceAtlas.Rect b){return a.x()<b.x()+b.width()&&b.x()<a.x()+a.width()&&a.y()<b.y()+b.height()&&b.y()<a.y()+a.height();}
 /**
  * Returns null with no message for blank text, a missing brisarixSurface object or an integer
  * format other than 2. Malformed JSON, wrong shapes, a missing format, unknown keys, pages other
  * than 3 and constructor rejections are caught and added to problems as one message. samplePhase
  * defaults to 0.
  */
 public static CapeHdSurfaceAtlas parse(String text,List<String> problems){ if(text==null||text.isBlank())return null; try{ JsonObject root=JsonParser.parseString(text).getAsJsonObject(); if(!root.has("animation")||!root.getAsJsonObject("animation").has("brisarixSurface"))return null; JsonObject s=root.getAsJsonObject("animation").getAsJsonObject("brisarixSurface"); if(integer(s,"format")!=2)return null; if(!KEYS.containsAll(s.keySet())||integer(s,"pages")!=3)throw new IllegalArgumentException("unknown field or pages != 3"); int[] c=array(s,"cell",2),a=array(s,"cape",4),b=array(s,"elytra",4); return new CapeHdSurfaceAtlas(c[0],c[1],integer(s,"columns"),integer(s,"frames"),integer(s,"views"),number(s,"minView"),number(s,"maxView"),number(s,"loop"),s.has("samplePhase")?number(s,"samplePhase"):0,new CapeSurfaceAtlas.Rect(a[0],a[1],a[2],a[3]),new CapeSurfaceAtlas.Rect(b[0],b[1],b[2],b[3]),bool(s,"emissiveAlpha")); }catch(RuntimeException e){ problems.add("animation.brisarixSurface format2: "+e.getMessage()); return null; } }
 private static boolean bool(JsonObject o,String key){ if(!o.has(key))return false; JsonElement e=o.get(key); if(e.isJsonPrimitive()&&e.getAsJsonPrimitive().isBoolean())return e.getAsBoolean(); throw new IllegalArgumentException(key+" must be boolean"); }
 private static double number(JsonObject o,String key){JsonElement x=o.get(key); if(x!=null&&x.isJsonPrimitive()&&x.getAsJsonPrimitive().isNumber()&&Double.isFinite(x.getAsDouble()))return x.getAsDouble(); throw new IllegalArgumentException(key+" must be finite numeric");}
 private static int integer(JsonObject o,String key){double x=number(o,key);if(x!=Math.rint(x)||x<Integer.MIN_VALUE||x>Integer.MAX_VALUE)throw new IllegalArgumentException(key+" must be integer");return (int)x;}
 private static int[] array(JsonObject o,String key,int n){JsonArray a=o.getAsJsonArray(key);if(a==null||a.size()!=n)throw new IllegalArgumentException(key+" length");int[] out=new int[n];for(int i=0;i<n;i++){JsonElement v=a.get(i);if(!v.isJsonPrimitive()||!v.getAsJsonPrimitive().isNumber()||v.getAsDouble()!=Math.rint(v.getAsDouble())||v.getAsDouble()<0||v.getAsDouble()>Integer.MAX_VALUE)throw new IllegalArgumentException(key+" integer range");out[i]=v.getAsInt();}return out;}
 /**
  * Ceiling of frames/3: 10 frames give pages of 4, 4 and 2 frames.
  */
 public int framesPerPage(){return (frames+2)/3;}
 public int pageWidth(){return columns*cellWidth;} public int pageHeight(){return (views*framesPerPage()+columns-1)/columns*cellHeight;}
 public long pageBytes(){return (long)pageWidth()*pageHeight()*4L;}
 /** Whether an image has exactly this atlas's page size. */
 public boolean validPageSize(int w,int h){return w==pageWidth()&&h==pageHeight();}
 /**
  * On each page, view v's frames start at cell v*framesPerPage. Example with frames 10 and columns
  * 8: frame 9 of view 2 is on page 2 at cell 9, which is column 1, row 1.
  */
 public record SourceCell(int page,int x,int y){} public SourceCell sourceCell(int frame,int view){ if(frame<0||frame>=frames||view<0||view>=views)throw new IllegalArgumentException("source frame/view range"); int index=view*framesPerPage()+frame%framesPerPage(); return new SourceCell(frame/framesPerPage(),index%columns*cellWidth,index/columns*cellHeight); }
 /** The current, next and prefetched frame, with the ring slot of the current one. */
 public record Window(long tick,int low,int next,int prefetch,int slot,float fraction){
  /**
   * Any offset other than 0 or 1 returns the prefetch frame; slot offsets wrap around the three
   * ring slots.
   */
  public int frame(int offset){return offset==0?low:offset==1?next:prefetch;}public int slot(int offset){return (slot+offset)%SLOTS;}
 }
 /**
  * Non-finite input falls back to samplePhase. Taking completed loops modulo 3 keeps the tick
  * running on across loop ends, so each next frame takes the next ring slot, including the wrap
  * back to frame 0. Example: frames 10, loop 2, phase 0 and 5.3 s give p 6.5, tick 26, frames 6, 7
  * and 8, slot 2 and fraction 0.5. One-view atlases report fraction 0.
  */
 public Window window(double seconds){ if(!Double.isFinite(seconds))seconds=samplePhase; double cycles=(seconds-samplePhase)/loop; if(!Double.isFinite(cycles))cycles=0; double whole=Math.floor(cycles),p=(cycles-whole)*frames; int low=Math.min(frames-1,(int)Math.floor(p+(views==1?1.0E-7:0))); int cycle=(int)(((whole%SLOTS)+SLOTS)%SLOTS); long q=(long)cycle*frames+low; double frac=Math.max(0,p-low); return new Window(q,Math.floorMod(q,frames),Math.floorMod(q+1,frames),Math.floorMod(q+2,frames),Math.floorMod(q,SLOTS),views==1?0:(float)frac); }
 /**
  * A GPU page is three cells wide and viewsPerGpuPage cells tall. With 9 views, three such pages
  * are counted; with one view, a single page plus 8 bytes.
  */
 public int viewsPerGpuPage(){return views==1?1:3;} public int gpuPageWidth(){return 3*cellWidth;} public int gpuPageHeight(){return viewsPerGpuPage()*cellHeight;} public long gpuBytes(){return (long)gpuPageWidth()*gpuPageHeight()*4*(views==1?1:3)+(views==1?8L:0L);}
 /** Fills the 16 shader parameters for the cape or, with {@code wing}, the elytra region. */
 public void shaderParameters(Window w,boolean wing,float[] out){ if(out.length<16)throw new IllegalArgumentException("16 floats required"); CapeSurfaceAtlas.Rect r=wing?elytra:cape; out[0]=cellWidth;out[1]=cellHeight;out[2]=SLOTS;out[3]=SLOTS;out[4]=views;out[5]=(float)minView;out[6]=(float)maxView;out[7]=w.slot+w.fraction;out[8]=r.x();out[9]=r.y();out[10]=r.width();out[11]=r.height();out[12]=viewsPerGpuPage();out[13]=gpuPageWidth();out[14]=emissiveAlpha?-1:gpuPageHeight();out[15]=1; }
}
