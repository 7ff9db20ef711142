/*
 * Navigation home board on the shared analysis base. It fills in today's date and weekday from
 * server time, and it sets its own top-banner image.
 */
package kd.fi.psa.formplugin.anls;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.psa.common.enums.DayOfWeekEnum;

public class BoardNavigationPlugin extends AbstractAnlsHomePlugin {

	@Override
	protected String getConfigtag() {
		return "psa_anls_navigation_blue";
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		Date now = TimeServiceHelper.now();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(now);
		int year = calendar.get(Calendar.YEAR);
		// Calendar months count from zero, so one is added before formatting.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// 设置显示的日期
		Label label = this.getView().getControl("labelcurdate");
		// Month and day are zero-padded to two digits, while the year is printed as is.
		label.setText(String.format("%1$d-%2$02d-%3$02d", year, month, day));

		// 设置显示的当天星期
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		label = this.getView().getControl("labelday");
		label.setText(DayOfWeekEnum.getName(dayOfWeek));

	}

	@Override
	protected void initTopBackground() {
		// 设置控件背景色或背景图
		Container containerTop = this.getControl("hometop");
		// 导航首页顶部样式
		containerTop.setBackgroundImg("/kingdee/fi/images/psa/blue_navigationhometop.jpg");
	}
}
