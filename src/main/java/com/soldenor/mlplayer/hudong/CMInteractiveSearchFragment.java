/*
 * Searches contacts and groups as the user types. Each non-empty text change refills the group
 * rows at once from a local match, sorted by name length. The same change also starts a CMContacts
 * quick search, whose completion is reported through OnUpdateDataFinish. The adapter lists group
 * matches first, then contact results, and pages more contacts in on load-more. Tapping a row in
 * mode 0 opens a chat. In mode 1 it opens a share dialog, and confirming it opens the chat
 * carrying the share arguments, sets an OK result and finishes.
 */
package com.soldenor.mlplayer.hudong;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.business.CMContacts;
import com.soldenor.mlplayer.business.CMGroup;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TContactsItem;
import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.mlplayer.ui.ClearEditText;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.mlplayer.utils.Utils;
import com.soldenor.zyhy.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CMInteractiveSearchFragment extends BaseFragment implements IMCommon.IMUpdateDataListener, View.OnClickListener,BaseActivity.OnFragmentResultListener{
	ClearEditText mEdit = null;
	Button mBtnBack = null;
	XRecyclerView mList = null;
	View titleBar = null;
	/**
	 * Text of the field after the latest edit.
	 */
	String temp = "";
    /**
     * Read from arguments in onActivityCreated; 0 opens chats, 1 shares.
     */
    private int mode = 0;
    private CMGroup mGroup = null;
		
	private CMContacts cmContacts = null;
	
	private ContactsAdapter mAdapter = null;
	/**
	 * In mode 1 the bundle also carries the share keys read on click: "qaimage", "image", "desc",
	 * "question", "title" and "name".
	 */
	public static CMInteractiveSearchFragment newInstance(final int mode,Bundle bun) {
		CMInteractiveSearchFragment f = new CMInteractiveSearchFragment();
		
		if (bun != null) {
			bun.putInt("mode", mode);
			f.setArguments(bun);
		} else {
        	Bundle b = new Bundle();
        	b.putInt("mode", mode);
        	f.setArguments(b);
        }
		return f;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, 
			final ViewGroup container, final Bundle savedInstanceState) {
		
		final View v = inflater.inflate(R.layout.ui_interactive_search, container, false);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mode = getArguments().getInt("mode");
		
		titleBar = getView().findViewById(R.id.titlebar);
		mEdit = (ClearEditText) getView().findViewById(R.id.edit);
		mBtnBack = (Button) getView().findViewById(R.id.back);
		mBtnBack.setOnClickListener(this);
		mList = (XRecyclerView) getView().findViewById(R.id.listSearch);
		
		mList.setRefreshEnable(false);
		// CMContacts receives this fragment, which implements the update listener that
		// OnUpdateDataFinish belongs to.
		cmContacts = new CMContacts(this);				
		mAdapter = new ContactsAdapter(cmContacts);
		
		mList.setAdapter(mAdapter);
		// The adapter also serves as the list's load-more listener.
		mList.setmIXListViewListener(mAdapter);

				
		mEdit.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(final CharSequence s,
					final int start, final int before, final int count) {
				
			}

			public void beforeTextChanged(final CharSequence s, final int start,
					final int count, final int after) {
				
			}

			public void afterTextChanged(final Editable s) {
				
				// Every edit cancels the wait indicator. An empty field starts no search and
				// leaves the previous rows showing.
				cancelWait();
				temp = s.toString();			
				
				if(s.length() != 0){
					QuikeRequestSearch(temp);			
				}											
			}
		});
		
		// The title bar is hidden; the layout's own search field and back button take its place.
		titleBar.setVisibility(View.GONE);
	}

	@Override
	public void onDestroyView() {			
		// The adapter is detached before super so the list stops referencing it.
		if (mList != null) {
			mList.setAdapter(null);
			mList = null;
		}
		
		super.onDestroyView();
	}
	
	
	private void QuikeRequestSearch(final String temp) {
		
		// Group rows update synchronously. Contact results come later, and the wait started here
		// is cancelled in OnUpdateDataFinish.
		startWait();				
		mAdapter.updateGroupData(temp);
		cmContacts.QuickSearch(temp);				
	}
	
	@Override
	public void OnUpdateDataProgress(final int nPercent) {
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void OnUpdateDataFinish(final int Result) {
		
		// The search can complete after the view is gone; the callback then does nothing.
		if (getView() != null) {
			cancelWait();
			mList.finishLoad(EmptyType.Search, Result);
			showCallbackMsg(Result);
		}
	}


	@Override
	public void onClick(View v) {		
		switch (v.getId()) {
		// Tapping the content area or the back button closes the search the same way.
		case R.id.content:
		case R.id.back:
			finish();
			finishAnim();
			break;
		default:
			break;
		}	
	}
	
	@Override
	public boolean onBackPressed()
	{
		// Returning true consumes the back press after closing without a transition.
		finish();
		finishAnim();
		return true;
	}
	 private void finishAnim(){
		    // Zero resource ids disable the activity transition animation.
		    getActivity().overridePendingTransition(0, 0);
		}

	
	
	/**
	 * Presents a single list: group matches held in mList come first, then contacts from
	 * CMContacts.
	 */
	public class ContactsAdapter extends RecyclerView.Adapter<ViewHolder> implements XRecyclerView.IXListViewListener{ 
			private CMContacts mContacts = null;
			private List<Object> mList = null;
			EditText editText =null;

		public ContactsAdapter(CMContacts contacts) {
			mContacts = contacts;
			mList = new ArrayList<Object>();
		}
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {				
			final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_contact, parent, false);
			return new ViewHolder(v);
		}
		
		@Override
		public void onBindViewHolder(final ViewHolder holder, final int position) {
			// A contact row shows the split name, mobile number and "org dep". A group row shows
			// its name with a blank phone and the group label.
			if (getItem(position) instanceof TContactsItem) {
				TContactsItem item = (TContactsItem) getItem(position);
								
				holder.image.getHierarchy().setPlaceholderImage(getActivity().getResources().getDrawable(R.drawable.image_defuser_fg), ScalingUtils.ScaleType.FIT_CENTER);
				holder.image.setImageURI(Uri.parse(item.GetIcon()),getActivity());
				holder.name.setText(Utils.splitFromFullname(item.GetName()));		
				
				holder.phone.setText(item.GetMobilenumber());
				
				holder.org.setText(item.GetOrg() + " " + item.GetDep());
			} else if (getItem(position) instanceof TGroupInfoItem) {
				TGroupInfoItem item = (TGroupInfoItem) getItem(position);

				
					holder.image.getHierarchy().setPlaceholderImage(getActivity().getResources().getDrawable(R.drawable.image_defgroup_fg), ScalingUtils.ScaleType.FIT_CENTER);
					holder.image.setImageURI(Uri.parse(item.GetIconUrl()),getActivity());
					holder.name.setText(item.GetName());
					
					holder.phone.setText("");
					holder.org.setText(holder.itemView.getContext().getString(R.string.group));
			}
			
			holder.itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					
					// The item is looked up again at click time using the position captured when
					// the row was bound.
					final Object item = mAdapter.getItem(position);
					
					if (item != null) {	
						
						if(mode==0)
						{
						
							String jid = null;
							RoomInfoWrap infoWrap = null;
							// This local mode shadows the field: 0 opens a one-to-one chat by jid,
							// 1 opens a group chat by room info.
							int mode = 0;
							
							if (item instanceof TContactsItem) {
								
								// Contacts opened from search are added to recent contacts unless
								// already there.
								if (!cmContacts.isAdded((TContactsItem) item))
								{
									cmContacts.addRecentContact((TContactsItem)item);
								}
								
								CMUser user = CMUser.getOrCreateFromDB((TContactsItem)item);
								
								jid = user.jid;
								mode = 0;
							} else if (item instanceof TGroupInfoItem) {
								
								infoWrap = new RoomInfoWrap((TGroupInfoItem) item);
								mode = 1;
							}
							
							CMChatFragment fragment = CMChatFragment.newInstance(mode, jid, infoWrap);							
							((BaseActivity)getActivity()).startDialogFragmentForResult(fragment,0,CMInteractiveSearchFragment.this);
						
						}else 
							if(mode==1)//分享
							{					
				
							
							// A QA share is detected by the "qaimage" key. The description falls
							// back to "question", and the title falls back to the qadetail string
							// formatted with "name".
							final boolean isQAShare=getArguments().containsKey("qaimage");
							String imagestr=getArguments().getString("image");
							String desc=getArguments().containsKey("desc")?getArguments().getString("desc"):getArguments().getString("question");
							String title=getArguments().containsKey("title")?getArguments().getString("title"):getString(R.string.qadetail, getArguments().getString("name"));
							editText=DialogUtils.createShareDialog(getActivity(),imagestr,
									isQAShare?R.drawable.image_chatqashare_fg:R.drawable.image_defcoursebig_fg, title, 
									isQAShare?desc:null, new DialogInterface.OnClickListener() {										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The dialog's message field is kept so the typed text
											// can go into the chat.
											if(editText!=null)
											{
												String jid = null;
												RoomInfoWrap infoWrap = null;
												int mode = 0;
												
												if (item instanceof TContactsItem) {
													CMUser user = CMUser.getOrCreateFromDB((TContactsItem)item);
													
													if (!cmContacts.isAdded((TContactsItem) item))
														cmContacts.addRecentContact((TContactsItem)item);
													jid = user.jid;
													mode = 0;
												} else if (item instanceof TGroupInfoItem) {
													
													infoWrap = new RoomInfoWrap((TGroupInfoItem) item);
													mode = 1;
												}
												
												CMChatFragment fragment = CMChatFragment.newInstance(mode, jid, infoWrap);
												Bundle bundle;
												// putAll copies this screen's "mode" of 1 over the
												// chat's own mode. The putInt that follows restores
												// the chat mode, so it must come after putAll. An
												// empty message is stored as "".
												bundle=fragment.getArguments();
												bundle.putAll(getArguments());
												bundle.putString("content",editText.getText().toString().equalsIgnoreCase("")||editText.getText()==null?"":editText.getText().toString());
												bundle.putInt("mode", mode);
												fragment.setArguments(bundle);
												//详情显示
												((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
												((BaseActivity)getActivity()).setResult(Activity.RESULT_OK);
												// The OK result is set before finishing.
												finish();
											}
											
										}
									},null);
							}
						
					}
				}
			});
		}

		
		
		@Override
		public int getItemCount() {
			// When mContacts is null, only group rows are counted.
			final int size = mList.size();
			return (mContacts != null ? mContacts.size(): 0) + size;
		}				
		
		public Object getItem(final int position) {
			final int size = mList.size();
			
			// With 2 group rows, position 3 maps to mContacts.get(1).
			return position < size ? mList.get(position) : mContacts.get(position - size);
		}

		@Override
		public void onRefresh() {
		}

		@Override
		public void onLoadMore() {
			// The boolean from RequestMore is not acted on.
			if (mContacts.RequestMore()) {
			
			}
		}

		@Override
		public boolean hasMore() {
			// With no CMContacts there is never more to load.
			return mContacts != null ? !mContacts.IsEnd() : false;
		}
		
		/**
		 * Replaces, rather than adds to, the previous group matches for each new query, and redraws
		 * the rows at once.
		 */
		public void updateGroupData(String temp){
			mList.clear();
			mList.addAll(CMMyGroup.getInstance().getGroupList(temp));
			// Groups are ordered by name length before the contact rows that follow.
			Collections.sort(mList, new ComparatorSearch());
			notifyDataSetChanged();
		}
	}		
	
	 /**
	  * Orders by name length only, shorter first; names are not compared alphabetically. Contact
	  * names are first shortened with Utils.splitFromFullname, and null or unknown items count as
	  * "". For example, "Ann" (3) sorts before "Robert" (6). Equal lengths compare as 0, so
	  * Collections.sort, being stable, keeps their original order.
	  */
	 public static class ComparatorSearch implements Comparator<Object> {
			
		 
		 @Override
			public int compare(final Object lhs, final Object rhs) {

				String l = "";
				String r = "";

				if (lhs instanceof TGroupInfoItem) {
					l = ((TGroupInfoItem) lhs).GetName();
				} else if (lhs instanceof TContactsItem) {
					l = Utils.splitFromFullname(((TContactsItem) lhs).GetName());
				}
				
				if (l == null) {
					l = "";
				}
				
				if (rhs instanceof TGroupInfoItem) {
					r = ((TGroupInfoItem) rhs).GetName();
				} else if (rhs instanceof TContactsItem) {
					r = Utils.splitFromFullname(((TContactsItem) rhs).GetName());
				}
				
				if (r == null) {
					r = "";
				}
				
				return l.length() < r.length() ? -1
						: l.length() == r.length() ? 0 : 1;
			}
		}
	 
		/**
		 * Caches the row's image, name, phone and org views from li_contact.
		 */
		public static class ViewHolder extends XRecyclerView.ViewHolder {
			SimpleDraweeView image;
			TextView name;
			TextView phone;
			TextView org;
			
			public ViewHolder(View itemView) {
				super(itemView);
				
				image = (SimpleDraweeView) itemView.findViewById(R.id.leftimage);
				name = (TextView) itemView.findViewById(R.id.name);
				phone = (TextView) itemView.findViewById(R.id.phone);
				org = (TextView) itemView.findViewById(R.id.org_dep);
			}
		}

		/**
		 * Results from the chat opened in mode 0 are ignored.
		 */
		@Override
		public void onFragmentResult(int requestCode, int resultCode, Intent data) {
			
		}
}
