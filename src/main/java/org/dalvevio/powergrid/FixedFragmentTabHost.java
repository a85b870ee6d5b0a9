package org.dalvevio.powergrid;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * TabHost whose tabs show a Fragment in a container view of the activity. Each fragment is
 * created on first use and detached while another tab is shown. The first tab added shows at once.
 */
public class FixedFragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

	private final ArrayList<TabInfo> m_axTabs = new ArrayList<TabInfo>();
	private Context m_xContext;
	private FragmentManager m_xFM;
	private int m_iContainerId;
	private TabInfo m_xLastTab;

	private static final class TabInfo {
		final String m_sTag;
		final Class<?> m_xClass;
		final Bundle m_xArgs;
		Fragment m_xFragment;

		TabInfo(String p_sTag, Class<?> p_xClass, Bundle p_xArgs) {
			m_sTag = p_sTag;
			m_xClass = p_xClass;
			m_xArgs = p_xArgs;
		}
	}

	public FixedFragmentTabHost(Context p_xContext, AttributeSet p_xAttrs) {
		super(p_xContext, p_xAttrs);
	}

	public void setup(Context p_xContext, FragmentManager p_xFM, int p_iContainerId) {
		setup();
		m_xContext = p_xContext;
		m_xFM = p_xFM;
		m_iContainerId = p_iContainerId;
		setOnTabChangedListener(this);
	}

	public void addTab(TabSpec p_xSpec, Class<?> p_xClass, Bundle p_xArgs) {
		// TabHost wants content for each tab; the real content goes into the container.
		p_xSpec.setContent(new TabContentFactory() {
			@Override
			public View createTabContent(String p_sTag) {
				return new View(m_xContext);
			}
		});
		m_axTabs.add(new TabInfo(p_xSpec.getTag(), p_xClass, p_xArgs));
		addTab(p_xSpec);
		// TabHost selects its first tab itself; this makes sure that tab's fragment is shown.
		if (m_xLastTab == null) onTabChanged(p_xSpec.getTag());
	}

	/**
	 * Shows the fragment of the tab with this tag. A menu tab gets its item's page address first,
	 * so the FragmentTab made or re-attached here loads that page.
	 */
	@Override
	public void onTabChanged(String p_sTag) {
		TabInfo xNew = null;
		for (TabInfo xTab : m_axTabs) {
			if (xTab.m_sTag.equals(p_sTag)) xNew = xTab;
		}
		if (xNew == null || xNew == m_xLastTab) return;

		MenuBarClient xMBC = StartActivity.getMenuBarClient();
		if (xMBC != null) {
			for (MenuBarStruct xItem : xMBC.getAllItems()) {
				if (xItem.getTitle().equals(p_sTag)) FragmentTab.setmURL(xItem.getURL());
			}
		}

		FragmentTransaction xFT = m_xFM.beginTransaction();
		if (m_xLastTab != null && m_xLastTab.m_xFragment != null) xFT.detach(m_xLastTab.m_xFragment);
		if (xNew.m_xFragment == null) {
			xNew.m_xFragment = Fragment.instantiate(m_xContext, xNew.m_xClass.getName(), xNew.m_xArgs);
			xFT.add(m_iContainerId, xNew.m_xFragment, xNew.m_sTag);
		} else {
			xFT.attach(xNew.m_xFragment);
		}
		m_xLastTab = xNew;
		xFT.commit();
	}
}
