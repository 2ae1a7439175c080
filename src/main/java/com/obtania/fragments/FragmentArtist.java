/*
 * Shows a grid of letters and turns a tap on a letter into an artist list for that letter.
 * onCreateView builds a FragmentStack over the child fragment manager, with R.id.artist_fragment
 * as its container, and fills the grid from ShowAlphabetAdapter. A tap on a cell writes that
 * letter's code into the shared App.alphabetCharCode and then pushes a new FragmentArtistList.
 * That fragment reads the field when it loads, so the write must come before the push. The search
 * field takes no text here; a tap on it only asks the main activity to show search.
 */
package com.obtania.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.controllers.FragmentStack;
import com.obtania.customControl.HeaderGridView;
import com.obtania.customControl.SquareImageView;

public class FragmentArtist extends FragmentBase implements View.OnClickListener{
	
	HeaderGridView 	grid_artist_alphabet_media;
	EditText 		home_txt_search;
	FragmentStack	stack;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_artist, null);
		stack = new FragmentStack(getActivity(), getChildFragmentManager(), view, R.id.artist_fragment);
		grid_artist_alphabet_media = (HeaderGridView)view.findViewById(R.id.grid_artist_alphabet_media);
		grid_artist_alphabet_media.setAdapter(new ShowAlphabetAdapter());
		
		home_txt_search = (EditText)view.findViewById(R.id.header_txt_search);
		home_txt_search.setTypeface(App.face);
		// Without touch focus, a tap does not raise the keyboard but reaches the click listener
		// set below.
		home_txt_search.setFocusableInTouchMode(false);
		home_txt_search.setOnClickListener(this);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}	
		    
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onClick(View v) {
		// The search field opens the Search tab.
		App.mainActivity.showSearch();
	}
	
	/**
	 * Backs the grid with two string-array resources read in parallel. alphabetical_list gives the
	 * label shown and the count, and alphabetical_list_code gives the value stored on a tap, so
	 * the code array needs at least as many entries as the label array.
	 */
	public class ShowAlphabetAdapter extends BaseAdapter{

		LayoutInflater inflater = null;
		String[]		alphabetical_list			= null;
		String[]		alphabetical_list_code		= null;
		
	    public class ViewHolder{
	    	FrameLayout item_grid_layout_alphabet;
	    	SquareImageView item_grid_layout_image_view;
	        TextView item_grid_txt_alphabet;
	    }
	    
		public ShowAlphabetAdapter(){
			// Uses getActivity() and getResources(), so the adapter can only be built while the
			// fragment is attached, as it is in onCreateView.
			inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			alphabetical_list			= getResources().getStringArray(R.array.alphabetical_list);
			alphabetical_list_code		= getResources().getStringArray(R.array.alphabetical_list_code);
		}
		
		@Override
		public int getCount() {
			return alphabetical_list.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.item_list_artist_alphabet,null);
				holder = new ViewHolder();
				holder.item_grid_layout_alphabet	=(FrameLayout)convertView.findViewById(R.id.item_grid_layout_alphabet);
				holder.item_grid_layout_image_view	=(SquareImageView)convertView.findViewById(R.id.item_grid_layout_image_view);
				holder.item_grid_txt_alphabet		=(TextView)convertView.findViewById(R.id.item_grid_txt_alphabet);
				holder.item_grid_txt_alphabet.setTypeface(App.face_menu, Typeface.BOLD);
				convertView.setTag(holder);
			}
			else{
			  holder=(ViewHolder)convertView.getTag();
			}
			holder.item_grid_txt_alphabet.setText(alphabetical_list[position]);
			// The position is stored on the cell at every bind, not only when the cell is created,
			// so a recycled cell reports its current slot. A cell first made for position 0 and
			// reused for position 5 is tagged 5, and a tap then reads alphabetical_list_code[5].
			holder.item_grid_layout_alphabet.setTag(position);
			holder.item_grid_layout_alphabet.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int index = (Integer)v.getTag();
					App.alphabetCharCode = alphabetical_list_code[index];
					stack.push(new FragmentArtistList());
				}
			});
			return convertView;
		}
	}
}
