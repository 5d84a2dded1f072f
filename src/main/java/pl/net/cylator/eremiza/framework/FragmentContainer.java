/*
 * Creates Android fragments on demand by position, from registered classes and names. addFragment
 * records a class and name in order without creating anything. getFragment creates an instance by
 * reflection on first request, and again whenever the previous instance is no longer attached to
 * an activity. Positions and names can be looked up from each other.
 */
package pl.net.cylator.eremiza.framework;

import android.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class FragmentContainer<T extends Fragment> {
	protected List<FragmentContainer<T>.FragmentEncapsulator> fragmentList;
	
	public FragmentContainer() {
		fragmentList=new ArrayList<>();
	}

	/**
	 * Dodaj do kontenera nową instancję fragmentu. Zostanie ona utworzona dopiero przy pierwszym wywołaniu getFragment.
	 */
	public void addFragment(Class<? extends T> fragmentPrototype, String name) {
		fragmentList.add(new FragmentEncapsulator(fragmentPrototype, name));
	}
	
	/**
	 * Zwróć instancję fragmentu. W razie potrzeby zostanie utworzona nowa instancja.
	 */
	public T getFragment(int position) {
		if(position<fragmentList.size())
			return fragmentList.get(position).getFragment();
		return null;
	}
	
	/**
	 * Zwróć nazwę fragmentu
	 */
	public String getName(int position) {
		if(position<fragmentList.size())
			return fragmentList.get(position).getName();
		return "";
	}
	
	/**
	 * Sprawdź czy instancja fragmentu ma zainicjowaną instancję
	 */
	public boolean isFragmentInstantiated(int position) {
		return position>=0 && position<fragmentList.size() && fragmentList.get(position).isInstantiated();
	}
	
	public int getFragmentPosition(String name) {
		for(int i=0; i<fragmentList.size(); i++)
			if(fragmentList.get(i).getName().equals(name))
				return i;
		// An unknown name yields 0, the first position, which cannot be told apart from a real
		// match at index 0.
		return 0;
	}

	protected class FragmentEncapsulator {
		private String name;
		private T fragment;
		private Class<? extends T> prototype;
		
		public FragmentEncapsulator(Class<? extends T> prototype, String name) {
			this.name=name;
			this.prototype=prototype;
		}
		
		public String getName() {
			return name;
		}

		public T getFragment() {
			// A fragment whose getActivity() is null counts as stale and is replaced, so repeated
			// calls may return different objects.
			if(fragment==null || fragment.getActivity()==null) {
				try {
					fragment = prototype.newInstance();
				} catch (Exception e) {
					// If newInstance fails, the error is logged and the previous fragment, or
					// null, is returned.
					Utils.log(e);
				}
			}
			return fragment;
		}

		public void setFragment(T fragment) {
			this.fragment = fragment;
		}
		
		public boolean isInstantiated() {
			// Uses the same staleness test as getFragment, so true means the next getFragment
			// returns the same object.
			return fragment!=null && fragment.getActivity()!=null;
		}
	}
}
