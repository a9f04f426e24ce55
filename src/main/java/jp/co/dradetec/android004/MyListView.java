/*
 * A ListView whose rows toggle a check flag when tapped, and which uses the platform drag and drop
 * to either reorder checked rows inside this list (sort mode) or carry ItemData and HaisoItemData
 * objects inside an Intent to a list that accepts the drag (drag mode). The mode flags set by
 * setDragMod, setSortMod and setNormal, together with the drag field, decide at every
 * ACTION_DRAG_STARTED whether a listener takes part: in sort mode only drags this view started, in
 * drag mode only drags started elsewhere, and none while drops are disabled. While a drag moves
 * over the list, onDragEvent records the hovered child row and whether the pointer is in its upper
 * half. ACTION_DROP turns that into the adapter index where rows are inserted or moved.
 * setScrollUp and setScrollDown attach views that scroll the list while a drag hovers them, and
 * add check-all, uncheck-all and multi-row drag controls.
 */
package jp.co.dradetec.android004;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.Serializable;
import java.util.ArrayList;

public class MyListView extends ListView implements AdapterView.OnItemLongClickListener{

		/**
		 * Latest ACTION_DOWN or ACTION_MOVE event seen by the touch listener; that listener only
		 * records it.
		 */
		private MotionEvent mEvent;
	    private Bitmap mDragBitmap=null;
	    /**
	     * Set only through setDragMod, setSortMod and setNormal, each of which leaves at most one
	     * of mDragMode and mSortMode true.
	     */
	    private Boolean mDragMode=false;
	    private Boolean mSortMode=false;
	    /**
	     * When false, every drag listener in this class refuses a drag at ACTION_DRAG_STARTED, so
	     * nothing can be dropped here.
	     */
	    private Boolean mDropMode=false;
        /**
         * True from the moment this view starts a drag until its own onDragEvent sees ACTION_DROP
         * or ACTION_DRAG_ENDED; it lets the listeners tell drags started here from drags started
         * by another view.
         */
        private Boolean drag=false;
        /**
         * Set on each drag location event: true when the pointer is in the upper half of the
         * hovered row, so a drop goes before that row rather than after it.
         */
        private Boolean up=false;
        /**
         * Child index of the hovered row among visible children, not an adapter position; -1 off
         * any row.
         */
        private int pos;
	    /**
	     * Adapter positions of the rows a sort-mode drop will move, stored in ascending order by
	     * both long-click paths and cleared after the drop.
	     */
	    private ArrayList<Integer> DragPosition =new ArrayList<Integer>();
	    private View scup=null;
	    private View scdown=null;
		/**
		 * Row whose arrow icons were last set, kept so the next location or exit event can reset
		 * them to ic_none.
		 */
		private View arrowRow=null;
        private View old=null;
	    /**
	     * Host activity, set only when the context's class is exactly HaisoUpdateActivity; the
	     * drag-mode code for HaisoItemData rows calls it.
	     */
	    private HaisoUpdateActivity ha=null;
	    /**
	     * Adapter positions of the HaisoItemData rows in the drag being started, handed to
	     * ha.DragPos.
	     */
	    private ArrayList<Integer> haisopos =new ArrayList<Integer>();

	    // touch リスナー登録
	    public MyListView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        // The exact class comparison means a subclass of HaisoUpdateActivity leaves ha null.
	        if(context.getClass() == HaisoUpdateActivity.class){
	        	ha=(HaisoUpdateActivity) context;
	        }
	        // ターッチタッチモーションイベント
	        this.setOnTouchListener(new View.OnTouchListener() {
	        	
	            public boolean onTouch(View v, MotionEvent event) {
            		if (event.getAction() == MotionEvent.ACTION_DOWN) {
                		mEvent = event;
                		
            		}else if(event.getAction() == MotionEvent.ACTION_MOVE) {
            			mEvent = event;
            		}if(event.getAction() == MotionEvent.ACTION_UP ){
                    }
               	
                    // Returning false leaves scrolling, clicks and long clicks to the ListView
                    // itself.
                    return false;
	            }
	        });
	        
	        this.setOnItemLongClickListener(MyListView.this);
	        
	        // A tap flips the check flag of the tapped row; only ItemData and HaisoItemData rows
	        // react, matched by exact class.
	        this.setOnItemClickListener(new OnItemClickListener() {
				
			    @Override
			    public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
			    {
			    	ArrayAdapter ad = (ArrayAdapter)getAdapter();
			    	Object item=ad.getItem(position);
			    	if(item.getClass().equals(ItemData.class)){
			    		if(((ItemData) item).getChk()){
			    			((ItemData) item).setChk(false);
			    		}else{
			    			((ItemData) item).setChk(true);
			    		}
			    	}else if(item.getClass().equals(HaisoItemData.class)){
			    		if(((HaisoItemData) item).getChk()){
			    			((HaisoItemData) item).setChk(false);
			    		}else{
			    			((HaisoItemData) item).setChk(true);
			    		}
			    		
			    	}
			        ad.notifyDataSetChanged();
				}
			});
	     
	    }

	    // 上スクロール領域セット
	    public void setScrollUp(View view){
	    	// The view must contain up_scroll, up_control1 and up_control11, which are looked up
	    	// below.
	    	this.scup=view;	
	    	// ドラッグイベント
		    this.scup.setOnDragListener(new View.OnDragListener() {
				
				@Override
				public boolean onDrag(View v, DragEvent event) {
					Boolean ret=true;
		                switch(event.getAction()){
		                case DragEvent.ACTION_DRAG_STARTED:
			                	// Refusing here means this area gets no further events for that
			                	// drag. It refuses in sort mode when the drag did not start in
			                	// this list, in drag mode when it did, and whenever drops are
			                	// disabled, so sorting stays inside one list and drag mode only
			                	// receives drags started elsewhere.
			                	if((!drag && mSortMode) || (drag && mDragMode) || !mDropMode){
			                		ret=false;
			                		break;
			                	}
		                		// While an accepted drag runs, up_scroll is shown in place of
		                		// up_control1; ACTION_DRAG_ENDED swaps them back.
		                		View view=v.findViewById(R.id.up_scroll);
			                	view.setVisibility(View.VISIBLE);
			                	v.findViewById(R.id.up_control1).setVisibility(View.GONE);
		                    break;
		                case DragEvent.ACTION_DRAG_ENTERED:
		                	break;
		                case DragEvent.ACTION_DRAG_EXITED:
		                	break;
		    			case DragEvent.ACTION_DROP:
		                	// A drop on the scroll-up area moves no rows; it only unchecks every
		                	// row.
		                	Adapter adapter=getAdapter();
		                	for(int i=0;i<adapter.getCount();i++){
		                		Object chitem=adapter.getItem(i);
		                		if(chitem.getClass().equals(ItemData.class)){
		                			((ItemData) chitem).setChk(false);			                				
		                		}else if(chitem.getClass().equals(HaisoItemData.class)){
		                			((HaisoItemData) chitem).setChk(false);
		                		}
		                	}
		    				break;
		                case DragEvent.ACTION_DRAG_ENDED:
		                	v.findViewById(R.id.up_scroll).setVisibility(View.GONE);
		                	v.findViewById(R.id.up_control1).setVisibility(View.VISIBLE);
		                	break;
		                case DragEvent.ACTION_DRAG_LOCATION:
		                	int position=getFirstVisiblePosition();
		                	Log.d("LinearLayout","Position="+position);
		                	// The speed grows as the pointer nears the top edge: with a height of
		                	// 120 and y of 30 it is 90, so a first-child top of -20 becomes 70.
		                	// That pushes the rows down by 90 px and brings earlier rows into
		                	// view, and every location event repeats the step.
		                	int speed=(int)(scup.getHeight()-event.getY());
		                	View v1 = getChildAt(0);
		                	if(v1 != null){
		                		int y = v1.getTop();
		                		setSelectionFromTop(position,y+speed);
		                	}
		                	break;
		                default:
		                }
		                
					
					return ret;
				}
			});
		    
	    	// ロングクリックイベント
		    View cv=this.scup.findViewById(R.id.up_control11);
		    // A long press on up_control11 drags all checked rows at once instead of a single
		    // pressed row.
		    cv.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
                    // Acts only in drag or sort mode; the listener returns false in every case.
                    if (mDragMode || mSortMode) {
			        	haisopos.clear();
                       	Adapter adapter=getAdapter();
                  		ArrayList<ItemData> items=new ArrayList<ItemData>();
                  		ArrayList<HaisoItemData> itemsh=new ArrayList<HaisoItemData>();
                  		DragPosition.clear();
			        	// One pass in ascending adapter order collects the checked rows and
			        	// unchecks them. Sort mode keeps their positions for the drop. Drag mode
			        	// keeps the objects, plus the positions of HaisoItemData rows.
			        	for(int i=0;i<adapter.getCount();i++){
			        		Object chitem=adapter.getItem(i);
			        		if(chitem.getClass().equals(ItemData.class)){
			        			if(((ItemData) chitem).getChk()){
			        				if(mSortMode){
			        					DragPosition.add(i);
			        				}else{
			        					items.add((ItemData) chitem);
			        				}
			        				((ItemData) chitem).setChk(false);			                				
			        			}
			        		}else if(chitem.getClass().equals(HaisoItemData.class)){
			        			if(((HaisoItemData) chitem).getChk()){
			        				if(mSortMode){
			        					DragPosition.add(i);
			        				}else{
			        					itemsh.add((HaisoItemData) chitem);
			        			    	haisopos.add(i);
			        				}
			        				((HaisoItemData) chitem).setChk(false);
			        			}
			        		}
			        	}
                       	((ArrayAdapter) adapter).notifyDataSetChanged();
                        ClipData data=null;
                      	if(mSortMode){
                      		data = ClipData.newPlainText("Sort","dmy");
	                     }else{
	                   		 Intent intent=new Intent();
	                   		 // The single "items" extra carries one list: if any ItemData rows
	                   		 // were checked, the HaisoItemData rows are left out and DragPos is
	                   		 // not called. If nothing was checked, the empty itemsh list is sent,
	                   		 // and onDragEvent skips an empty list.
	                   		 if(items.size() > 0){
	                   			 intent.putExtra("items", items);
	                   		 }else{
	                   			 intent.putExtra("items", itemsh);
	                   			 ha.DragPos(haisopos);                   			 
	                   		 }
	                   		 data = ClipData.newIntent("items",intent);
	                     }
                        Bitmap.Config c=Bitmap.Config.ARGB_8888;
                        // The view is rendered into mDragBitmap here; the visible shadow comes
                        // from MyDragShadowBuilder.
                        mDragBitmap=Bitmap.createBitmap(v.getWidth(),v.getHeight(),c);
                        Canvas canvas=new Canvas();
                        canvas.setBitmap(mDragBitmap);
                        v.draw(canvas);
                        // The drag starts from the control view with the custom shadow, and
                        // drag=true marks it as started here for the acceptance checks.
                        v.startDrag(data, new MyListView.MyDragShadowBuilder(v),null, 0);
                        drag = true;
                    }
                    return false;
				}
	        	
			});
		    
		}
	    
	    // 下スクロール領域セット
	    public void setScrollDown(View view){
	    	// The view must contain down_scroll, down_control2, down_on and down_off.
	    	this.scdown=view;	
	    	
	    	// ドラッグイベント
		    this.scdown.setOnDragListener(new View.OnDragListener() {
				
				@Override
				public boolean onDrag(View v, DragEvent event) {
					Boolean ret=true;
					switch(event.getAction()){
		                case DragEvent.ACTION_DRAG_STARTED:
		                	// Uses the same acceptance rule as the scroll-up area.
		                	if((!drag && mSortMode) || (drag && mDragMode) || !mDropMode){
		                		ret=false;
		                		break;
		                	}
		                	View view=v.findViewById(R.id.down_scroll);
		                	view.setVisibility(View.VISIBLE);
		                	v.findViewById(R.id.down_control2).setVisibility(View.GONE);
		                    break;
		                case DragEvent.ACTION_DRAG_ENTERED:
		                	break;
		                case DragEvent.ACTION_DRAG_EXITED:
		                	break;
		    			case DragEvent.ACTION_DROP:
		    				// A drop on the scroll-down area changes nothing.
		    				break;
		                case DragEvent.ACTION_DRAG_ENDED:
		                	v.findViewById(R.id.down_scroll).setVisibility(View.GONE);
		                	v.findViewById(R.id.down_control2).setVisibility(View.VISIBLE);
		                	break;
		                case DragEvent.ACTION_DRAG_LOCATION:
		                	int position=getFirstVisiblePosition();
		                	// The speed is the pointer's distance below the top of this area, so
		                	// moving deeper into it scrolls faster. With a first-child top of 0
		                	// and y of 40, setSelectionFromTop gets -40, which moves the rows up
		                	// and reveals later rows.
		                	int speed=(int) (event.getY());
		                	View child = getChildAt(0);
		                	if(child != null){
		                		int y = child.getTop();
		                		setSelectionFromTop(position,y-speed);
		                	}
		                	break;
		                default:
		                }
					return ret;
				}
			});
		    
		    // クリックリスナー登録
	        Button bt = (Button) scdown.findViewById(R.id.down_on);
		    bt.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
			    	Adapter adapter=getAdapter();
			    	for(int i=0;i<adapter.getCount();i++){
			    		Object chitem=adapter.getItem(i);
			    		if(chitem.getClass().equals(ItemData.class)){
			    			((ItemData) chitem).setChk(true);			                				
			    		}else if(chitem.getClass().equals(HaisoItemData.class)){
			    			((HaisoItemData) chitem).setChk(true);
			    		}
			    	}
			    	((ArrayAdapter) adapter).notifyDataSetChanged();
			    		
				}
			});
	        
	        Button bt1 = (Button) scdown.findViewById(R.id.down_off);
		    bt1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
			    	Adapter adapter=getAdapter();
			    	for(int i=0;i<adapter.getCount();i++){
			    		Object chitem=adapter.getItem(i);
			    		if(chitem.getClass().equals(ItemData.class)){
			    			((ItemData) chitem).setChk(false);			                				
			    		}else if(chitem.getClass().equals(HaisoItemData.class)){
			    			((HaisoItemData) chitem).setChk(false);
			    		}
			    	}
			    	((ArrayAdapter) adapter).notifyDataSetChanged();
			    		
				}
			});
		    
		}

	    // 並び替え処理切り替え(ドラッグモード)
	    public void setDragMod(){
            // Drag mode: long presses send row objects out of this list, and drops from other
            // views are still accepted.
            mDragMode = true;
            mDropMode = true;
            mSortMode = false;
	    }
	    // 並び替え処理切り替え(ソートモード)
	    public void setSortMod(){
            // Sort mode: drags move checked rows within this list only.
            mDragMode = false;
            mDropMode = true;
            mSortMode = true;
	    }
	    // 並び替え処理切り替え(ノーマルモード)
	    public void setNormal(Boolean mode){
            // Normal mode: no drag starts from this list, and mode alone decides whether drops
            // from other views are accepted.
            mDragMode = false;
            mDropMode = mode;
            mSortMode = false;
	    }
	    
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Converts the adapter position into a child index, which getChildAt needs to find the
			// pressed row's view.
			int pos=position-this.getFirstVisiblePosition();
			if(pos == -1){
				return false;
			}
            if (mDragMode || mSortMode) {
            	haisopos.clear();
            	// ドラッグ開始
            	// クリップデータセット
            	Adapter adapter=this.getAdapter();
            	ClipData data = null;
            	// Sort mode drags only the pressed row, even if other rows are checked;
            	// DragPosition is replaced with that single position.
            	if(mSortMode){
            		DragPosition.clear();
            		DragPosition.add(position);
            		Log.d("DragPosition", "Count="+DragPosition.size());
                    data = ClipData.newPlainText("Sort","dmy");
            	}else if(mDragMode){
            		// Drag mode sends the pressed row's object in an "item" extra; only a
            		// HaisoItemData row reports haisopos to the host.
            		Object item=adapter.getItem(position);
            		haisopos.add(position);
            		if(item.getClass().equals(ItemData.class)){
            			Intent intent=new Intent();
            			intent.putExtra("item", (ItemData) item);
            			data = ClipData.newIntent("item",intent);
            		}else if(item.getClass().equals(HaisoItemData.class)){
            			Intent intent=new Intent();
            			intent.putExtra("item", (HaisoItemData) item);
            			data = ClipData.newIntent("item",intent);
            			this.ha.DragPos(haisopos);
            		}
            	}
                // The shadow is built from the pressed row's view, and drag=true marks the drag as
                // started here.
                View v1=this.getChildAt(pos);
                Bitmap.Config c=Bitmap.Config.ARGB_8888;
                mDragBitmap=Bitmap.createBitmap(v1.getWidth(),v1.getHeight(),c);
                Canvas canvas=new Canvas();
                canvas.setBitmap(mDragBitmap);
                v1.draw(canvas);
                v1.startDrag(data, new View.DragShadowBuilder(v1), null, 0);
                drag = true;

                // ロングクリックイベント 処理済
                return true;
            }
			return false;
			
		}


	    
	    /**
	     * Draws the default shadow of the view but moves the touch point inside it.
	     */
	    private class MyDragShadowBuilder extends View.DragShadowBuilder {

	        public MyDragShadowBuilder(View v){
	            super(v);
	        }

	        @Override
	        public void onDrawShadow(Canvas canvas) {
	            super.onDrawShadow(canvas);
	        }

	        @Override
	        public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
	            super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
	            // Adding 100 px to the touch point inside the shadow draws the shadow 100 px
	            // further left of the finger than the default centred position.
	            shadowTouchPoint.x += 100;
	        }
	    }


	    /**
	     * Handles drags over the list body: it accepts or refuses them, shows up or down arrows on
	     * the hovered row, and inserts or moves rows on drop.
	     */
	    @Override
	    public boolean onDragEvent(DragEvent event) {
	        Boolean ret=true;

	        switch(event.getAction()){
	            case DragEvent.ACTION_DRAG_STARTED:
	            	this.up=false;
	            	// Same acceptance rule as the scroll areas; up is reset so a value left from
	            	// the last drag cannot reach the next drop.
	            	if((!drag && mSortMode) || (drag && mDragMode) || !mDropMode){
	            		ret=false;
	            	}
	                break;

	            case DragEvent.ACTION_DRAG_ENTERED:
	                break;

	            case DragEvent.ACTION_DRAG_EXITED:
                	// Leaving the list clears the arrows on the last hovered row.
                	if(arrowRow != null){
                		ImageView imgv=(ImageView)arrowRow.findViewById(R.id.left);
                        imgv.setImageResource(R.drawable.ic_none);                	
                		ImageView imgv1=(ImageView)arrowRow.findViewById(R.id.right);
                        imgv1.setImageResource(R.drawable.ic_none);                	
                	}
	                break;

	            case DragEvent.ACTION_DRAG_ENDED:
	            	drag=false;
	                break;

	            case DragEvent.ACTION_DRAG_LOCATION:

	            	// The arrows on the previous row are cleared first, so at most one row shows
	            	// them.
	            	if(arrowRow != null){
	            		ImageView imgv=(ImageView)arrowRow.findViewById(R.id.left);
                        imgv.setImageResource(R.drawable.ic_none);                	
                		ImageView imgv1=(ImageView)arrowRow.findViewById(R.id.right);
                        imgv1.setImageResource(R.drawable.ic_none);                	
            		}
	            	
	            	int y = (int) event.getY();
	            	// pointToPosition returns -1 off any row. pos then stays -1, so the drop appends,
	            	// and getChildAt gives null for it.
	            	pos = this.pointToPosition((int)event.getX(),(int)event.getY());
	            	if(pos == -1){
	            		this.up=false;
	            	}else{
	            		// Example: with first visible position 10, a pointer on adapter position
	            		// 13 gives pos 3, the fourth child.
	            		pos -= this.getFirstVisiblePosition();
	            	}
	            	Log.d("pos","pos="+pos+" Position="+this.pointToPosition((int)event.getX(),(int)event.getY())+" First="+this.getFirstVisiblePosition());

	            	arrowRow = this.getChildAt(pos);
	            	if(arrowRow != null){
	            		// With a top of 200 and a height of 80, y 230 gives 30 < 40 (up arrows,
	            		// up=true), while y 250 gives 50 (down arrows, up=false).
	            		int top = arrowRow.getTop();
	            		int h = arrowRow.getHeight();
	                		ImageView imgvl=(ImageView)arrowRow.findViewById(R.id.left);
	                		ImageView imgvr=(ImageView)arrowRow.findViewById(R.id.right);
                		// 行の上半分なら前に、下半分なら後ろに挿入する
                		if(y - top < h/2){
	                        imgvl.setImageResource(R.drawable.ic_up);                	
                			imgvr.setImageResource(R.drawable.ic_up);                	
                			this.up=true;
	                	}else{
                			imgvl.setImageResource(R.drawable.ic_down);                	
                			imgvr.setImageResource(R.drawable.ic_down);                	
                			this.up=false;
	                	}
	            	}
                break;

	            case DragEvent.ACTION_DROP:
	            	// The drag flag is cleared on drop as well as on drag end.
	            	drag=false;
	            	ItemData item =null;
	            	HaisoItemData itemh =null;
	            	ArrayList<ItemData> items=null;
	            	ArrayList<HaisoItemData> itemsh=null;
	            	Intent intent=null;
	            	ClipData data=event.getClipData();
	            	ClipData.Item citem=null;
	            	if(data != null){
	            		// Only the first clip item is read; the plain-text sort clip has no
	            		// intent, so that drop falls through to the sort branch.
	            		citem=data.getItemAt(0);
	            		intent =citem.getIntent();
	            	}
	            	
	            	if(intent != null){
	            		
	            		// Single-row drops use the "item" extra and multi-row drops use "items";
	            		// the branch is chosen by the exact class of the object or of the list's
	            		// first element.
	            		Serializable obj=citem.getIntent().getSerializableExtra("item");
	            		if(obj != null){
		            		if(obj.getClass().equals(ItemData.class)){
		            			item=(ItemData)obj;
		            		}else if(obj.getClass().equals(HaisoItemData.class)){
		            			itemh=(HaisoItemData)obj;
		            		}
	            		}
	            		ArrayList list=(ArrayList<?>) citem.getIntent().getSerializableExtra("items");
	            		if(list != null && list.size() > 0){
		            		if(list.get(0).getClass().equals(ItemData.class)){
		            			items=list;
		            		}else if(list.get(0).getClass().equals(HaisoItemData.class)){
		            			itemsh=list;
		            		}
	            		}

	                }
	            	
	 					if(item != null){
	            			ArrayAdapter <ItemData> aad =(ArrayAdapter) this.getAdapter();
	            			
	            			// The index is first visible + pos, plus 1 in the lower half: first
	            			// visible 10 with pos 3 gives 13 (before the hovered row) or 14 (after
	            			// it). Off any row pos is -1 and up is false, so the index equals the
	            			// first visible position, passes the check, and add appends.
	            			int index = this.getFirstVisiblePosition();
	            			Log.d("index", "index="+index+" pos="+this.pos+" up="+this.up.toString());
	            			if(this.up){
	            				index = index + this.pos;
	            			}else{
	            				index = index + this.pos + 1;            				
	            			}
	            			Log.d("debag", "index="+index+" pos="+this.pos+" up="+this.up.toString());
	            			// The dropped object is marked with setAdd(true) before it is
	            			// inserted.
	            			item.setAdd(true);
	            			Log.d("Insert", "item="+item.getName()+" index="+index);
	            			if(index > -1){
		            			if(this.pos == -1){
			            			aad.add(item);
		            			}else{
			            			aad.insert(item,index);
		            			}
		            			aad.notifyDataSetChanged();
	            			}
	            			break;
		            	}else if(itemh != null){
		            		ArrayAdapter <HaisoItemData> aad =(ArrayAdapter) this.getAdapter();
		            			            			
	            			int index = this.getFirstVisiblePosition();
	            			Log.d("index", "index="+index+" pos="+this.pos+" up="+this.up.toString());
	            			if(this.up){
	            				index = index + this.pos;
	            			}else{
	            				index = index + this.pos + 1;            				
	            			}
	            			Log.d("debag", "index="+index+" pos="+this.pos+" up="+this.up.toString());
							itemh.setAdd(true);
	            			Log.d("Insert", "item="+itemh.getName()+" index="+index);
	            			if(index > -1){
		            			if(this.pos == -1){
			            			aad.add(itemh);
		            			}else{
			            			aad.insert(itemh,index);
		            			}
		            			// After inserting, the HaisoItemData is reported to the host
		            			// through DragDel; ItemData drops skip this.
		            			ha.DragDel(itemh);
		            			aad.notifyDataSetChanged();
	            			}
	            			break;
		            		
	 					}else if(items != null){
	            			ArrayAdapter <ItemData> aad =(ArrayAdapter) this.getAdapter();
	            			
	            			int index = this.getFirstVisiblePosition();
	            			
	            			if(this.up){
	            				index = index + this.pos;
	            			}else{
	            				index = index + this.pos + 1;            				
	            			}
	            			if(index > -1){
		            			// Offsetting by i keeps the dragged order: index 14 with three
		            			// items inserts at 14, 15 and 16.
		            			for(int i=0;i<items.size();i++){
		            				ItemData tmpitem=items.get(i);
		            				tmpitem.setAdd(true);
		            				if(this.pos == -1){
				            			aad.add(tmpitem);
			            			}else{
				            			aad.insert(tmpitem,index+i);
			            			}
		            			}
		            			aad.notifyDataSetChanged();
	            			}
		            		break;
	 					}else if(itemsh != null){
	            			ArrayAdapter <HaisoItemData> aad =(ArrayAdapter) this.getAdapter();
	            			
	            			int index = this.getFirstVisiblePosition();
	            			
	            			if(this.up){
	            				index = index + this.pos;
	            			}else{
	            				index = index + this.pos + 1;            				
	            			}
	            			if(index > -1){
		            			for(int i=0;i<itemsh.size();i++){
		            				HaisoItemData tmpitem=itemsh.get(i);
		            				tmpitem.setAdd(true);
		            				if(this.pos == -1){
				            			aad.add(tmpitem);
			            			}else{
				            			aad.insert(tmpitem,index+i);
			            			}
		            			}
		            			// The host receives the whole dropped list.
		            			ha.DragDel(itemsh);
		            			aad.notifyDataSetChanged();
	            			}
		            		break;
	 					}else if(this.mSortMode){
	 						// 選択された項目をドロップ位置へ移動する
	 						int delbef=0;
	 						// delbef counts moved rows that sat before the target and delaft those
	 						// at or after it, while add counts rows reinserted so far. The moved
	 						// block starts at index-delbef, so each row goes to index-delbef+add
	 						// and the selection order is kept.
	 						int delaft=0;
	 						int add=0;
	 						ArrayAdapter aad =(ArrayAdapter) this.getAdapter();
	            			int index = this.getFirstVisiblePosition();
	            			if(this.up){
	            				index = index + this.pos;
	            			}else{
	            				index = index + this.pos + 1;            				
	            			}
	            			// Off any row the selected rows move to the end.
	            			if(this.pos == -1) index = aad.getCount();
	            			if(index > -1){
		            			for(int i=0;i<this.DragPosition.size();i++){
		            				int position=this.DragPosition.get(i);
		            				Object delitem;
		            				if(index > position){	 	
			            				// A row before the target is shifted up only by the
			            				// earlier removals, because positions ascend. Example:
			            				// rows A to F, moving B (1) and D (3) to index 5. B is
			            				// read at 1 and inserted at 4, giving A C D E B F. D is
			            				// read at 3-1=2 and inserted at 5-2+1=4, giving A C E B D
			            				// F.
			            				delitem = aad.getItem(position-delbef);
		                        		if(delitem.getClass().equals(ItemData.class)){
		                        			aad.remove(delitem);
		                        			delbef++;
		            						((ItemData) delitem).setChk(false);
		                        			aad.insert(delitem, index-delbef+add);
		                        			add++;
		                        		}else if(delitem.getClass().equals(HaisoItemData.class)){
		                        			aad.remove(delitem);
		                        			delbef++;
		            						((HaisoItemData) delitem).setChk(false);
		                        			aad.insert(delitem, index-delbef+add);
		                        			add++;
		                        		}
		            				}else{
			            				// A row at or after the target is shifted up by every
			            				// removal and down by every reinsertion. Example: rows A
			            				// to F, moving D (3) and F (5) to index 1. D is read at 3
			            				// and inserted at 1, giving A D B C E F. F is read at
			            				// 5-1+1=5 and inserted at 2, giving A D F B C E.
			            				delitem = aad.getItem(position-(delbef+delaft)+add);
		                        		if(delitem.getClass().equals(ItemData.class)){
		                        			aad.remove(delitem);
		                        			delaft++;
		            						((ItemData) delitem).setChk(false);
		                        			aad.insert(delitem, index-delbef+add);
		                        			add++;
		                        		}else if(delitem.getClass().equals(HaisoItemData.class)){
		                        			aad.remove(delitem);
		                        			delaft++;
		            						((HaisoItemData) delitem).setChk(false);
		                        			aad.insert(delitem, index-delbef+add);
		                        			add++;
		                        		}		            					
		            				}
		            			}
		            			aad.notifyDataSetChanged();
	            			}
		            		// Cleared whatever the outcome, so the next sort drag starts with an
		            		// empty list.
		            		this.DragPosition.clear();
	 					}
	 					break;

	            default:
	        }  
	        // Only a refused ACTION_DRAG_STARTED returns false; every other event reports true.
	        return ret;
	    }
	}
