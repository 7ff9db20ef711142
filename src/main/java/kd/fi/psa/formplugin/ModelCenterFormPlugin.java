/*
 * Drives a navigation page built from clickable card containers. registerListener subscribes this
 * plugin to clicks on 24 link cards and 4 section cards. click tells them apart by key: a link
 * card opens its mapped form in a new main tab, while a section card is highlighted, the
 * previously highlighted card is reset, and the "tabap" tab control switches to that section's
 * page. The last selected section key is kept in the page cache under "container", so the
 * highlight state survives between clicks within the page.
 */
package kd.fi.psa.formplugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class ModelCenterFormPlugin extends AbstractFormPlugin {
    /**
     * 注册监听所需的事件
     *
     * @param e  {@link EventObject}
     */
    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first; the click listeners below are added on top of it.
        super.registerListener(e);
        // Every key registered here must also be handled in click: link card keys belong in the
        // list built there, and section card keys belong in the tab switch.
        Container falsetrade1 = this.getControl("falsetrade1") ;
        falsetrade1.addClickListener(this);
        Container falsetrade2 = this.getControl("falsetrade2") ;
        falsetrade2.addClickListener(this);
        Container falsetrade3 = this.getControl("falsetrade3") ;
        falsetrade3.addClickListener(this);
        Container falsetrade4 = this.getControl("falsetrade4") ;
        falsetrade4.addClickListener(this);
        Container falsetrade5 = this.getControl("falsetrade5") ;
        falsetrade5.addClickListener(this);
        Container falsetrade6 = this.getControl("falsetrade6") ;
        falsetrade6.addClickListener(this);
        Container falsetrade7 = this.getControl("falsetrade7") ;
        falsetrade7.addClickListener(this);
        Container deflex1 = this.getControl("deflex1") ;
        deflex1.addClickListener(this);
        Container deflex2 = this.getControl("deflex2") ;
        deflex2.addClickListener(this);
        Container deflex3 = this.getControl("deflex3") ;
        deflex3.addClickListener(this);
        Container deflex4 = this.getControl("deflex4") ;
        deflex4.addClickListener(this);
        Container deflex5 = this.getControl("deflex5") ;
        deflex5.addClickListener(this);

        Container erateflex1 = this.getControl("erateflex1") ;
        erateflex1.addClickListener(this);
        Container erateflex2 = this.getControl("erateflex2") ;
        erateflex2.addClickListener(this);
        Container erateflex3 = this.getControl("erateflex3") ;
        erateflex3.addClickListener(this);
        Container erateflex4 = this.getControl("erateflex4") ;
        erateflex4.addClickListener(this);
        Container erateflex5 = this.getControl("erateflex5") ;
        erateflex5.addClickListener(this);
        Container erateflex6 = this.getControl("erateflex6") ;
        erateflex6.addClickListener(this);

        Container irateflex1 = this.getControl("irateflex1") ;
        irateflex1.addClickListener(this);
        Container irateflex2 = this.getControl("irateflex2") ;
        irateflex2.addClickListener(this);
        Container irateflex3 = this.getControl("irateflex3") ;
        irateflex3.addClickListener(this);
        Container irateflex4 = this.getControl("irateflex4") ;
        irateflex4.addClickListener(this);
        Container irateflex5 = this.getControl("irateflex5") ;
        irateflex5.addClickListener(this);
        Container irateflex6 = this.getControl("irateflex6") ;
        irateflex6.addClickListener(this);

        // These four section cards are left out of the link list in click, so they take the
        // highlight and tab-switch branch.
        Container ftflex = this.getControl("ftflex");
        ftflex.addClickListener(this);
        Container deflex = this.getControl("deflex");
        deflex.addClickListener(this);
        Container erateflex = this.getControl("erateflex");
        erateflex.addClickListener(this);
        Container iratefx = this.getControl("iratefx");
        iratefx.addClickListener(this);


    }

    /**
     * click 事件跳转对应form
     *
     * @param evt {@link EventObject}
     */
    @Override
    public void click(EventObject evt){

        Object source = evt.getSource();
        // Clicks from anything other than a Container are ignored.
        if (source instanceof Container) {

            // 获取当前容器的标识
            Container container = (Container)source;
            String curKey = container.getKey();

            // This list decides the branch: any clicked container whose key is not listed here is
            // treated as a section card. A new link card needs an entry here, a listener in
            // registerListener and a case below.
            List<String> link = Arrays.asList("falsetrade1", "falsetrade2", "falsetrade3", "falsetrade4", "falsetrade5", "falsetrade6", "falsetrade7",
                    "deflex1", "deflex2", "deflex3", "deflex4", "deflex5",
                    "erateflex1", "erateflex2", "erateflex3", "erateflex4", "erateflex5", "erateflex6",
                    "irateflex1", "irateflex2", "irateflex3", "irateflex4", "irateflex5", "irateflex6");

            if (link.contains(curKey)){
                // formId stays null when a listed key has no case, and then nothing is opened.
                String formId = null;
                switch (curKey) {
                    case "falsetrade1":
                        formId = "psa_errordata";
                        break;
                    case "falsetrade2":
                        formId = "psa_datasetmodel";
                        break;
                    case "falsetrade3":
                        formId = "psa_risktrade_warn";
                        break;
                    case "falsetrade4":
                        formId = "psa_riskscreeningitem";
                        break;
                    case "falsetrade5":
                        formId = "psa_faketranparam";
                        break;
                    case "falsetrade6":
                        formId = "psa_errorfield_map";
                        break;
                    case "falsetrade7":
                        formId = "fcs_riskconfig";
                        break;
                    case "deflex1":
                        formId = "rsa_newriskcheck";
                        break;
                    case "deflex2":
                        formId = "psa_fasindex";
                        break;
                    case "deflex3":
                        formId = "psa_agentindex";
                        break;
                    case "deflex4":
                        formId = "rsa_riskcheckitem";
                        break;
                    case "deflex5":
                        formId = "rsa_autocheckparam";
                        break;
                    case "erateflex1":
                        formId = "mrm_exrate_gap_analysis"; // 外汇重定价
                        break;
                    case "erateflex2":
                        formId = "mrm_exrate_sensitivity"; // 外汇敏感性
                        break;
                    case "erateflex3":
                        // erateflex3 to erateflex5 open the same forms as irateflex3 to
                        // irateflex5, so both sections link to one shared configuration.
                        formId = "mrm_subject"; // 重定价科目配置(对公)
                        break;
                    case "erateflex4":
                        formId = "mrm_subject_system";// 重定价科目配置(零售)
                        break;
                    case "erateflex5":
                        formId = "mrm_section_cfg"; // 重定价敏感性分析配置
                        break;
                     case "erateflex6":
                         formId = "mrm_exrate_draft"; // 外汇草稿集
                         break;
                     case "irateflex1":
                         formId = "mrm_gap_analysis"; // 利差重定价
                         break;
                     case "irateflex2":
                         formId = "mrm_sensitivity"; // 利差敏感性
                         break;
                     case "irateflex3":
                         formId = "mrm_subject";// 重定价科目配置(对公)
                         break;
                     case "irateflex4":
                         formId = "mrm_subject_system";// 重定价科目配置(零售)
                         break;
                     case "irateflex5":
                         formId = "mrm_section_cfg";// 重定价敏感性分析配置
                         break;
                     case "irateflex6":
                         // This case has no break, but default only breaks, so formId keeps this
                         // value.
                         formId = "mrm_rate_draft";// 利差草稿集
                     default:
                        break;
                }
                if (null != formId){
                    // Forms in this list open as a single form page, while every other formId
                    // opens as a bill list. For example, deflex1 resolves to rsa_newriskcheck and
                    // opens through FormShowParameter, but falsetrade1 resolves to psa_errordata
                    // and opens through ListShowParameter.
                    List<String> list = Arrays.asList("rsa_newriskcheck", "fcs_risktrade_platform", "psa_faketranparam");
                    if (list.contains(formId)){
                        final FormShowParameter parameter = new FormShowParameter();
                        parameter.setFormId(formId);
                        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        getView().showForm(parameter);
                    } else {
                        final ListShowParameter parameter = new ListShowParameter();
                        parameter.setBillFormId(formId);
                        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        getView().showForm(parameter);
                    }
                }
            } else {
                // 缓存上一次容器
                String  cacheContainer = (String) this.getPageCache().get("container");

                // 样式处理
                container. setBackgroundImg("/kingdee/hr/images/pc/cardbackground/hr_wdpmbj_120_186.png");
                // The clicked card gets the selected background and a light font colour through a
                // metadata update.
                Map<String, Object> selectWhite = new HashMap<>() ;
                selectWhite.put("fc","rgb(242, 242, 242)");
                this.getView().updateControlMetadata(curKey,selectWhite);

                Map<String, Object> defaultBlack = new HashMap<>() ;
                defaultBlack.put("fc","rgb(0,0,0)");
                // The previous card is reset only when it differs from the clicked one. For
                // example, with "deflex" cached, a click on erateflex turns deflex back to the
                // default background with black text and highlights erateflex. Clicking the same
                // card again leaves it highlighted.
                if (cacheContainer != null && !cacheContainer.equals(curKey)  ){
                    Container oldContainer = this.getControl(cacheContainer);
                    oldContainer.setBackgroundImg("/kingdee/hr/images/pc/cardbackground/hr_soefam_pc_bg_certificate001.png");
                    this.getView().updateControlMetadata(cacheContainer, defaultBlack);

                } else if (cacheContainer == null && !"ftflex".equals(curKey)){
                    Container oldContainer = this.getControl("ftflex");
                    oldContainer.setBackgroundImg("/kingdee/hr/images/pc/cardbackground/hr_soefam_pc_bg_certificate001.png");
                    this.getView().updateControlMetadata("ftflex", defaultBlack);
                }

                // 单击事件处理 缓存处理
                this.getPageCache().put("container", curKey);
                Tab tab =this.getControl("tabap");
                // The current tab is the fallback, so a key not matched below re-activates the tab
                // that is already shown.
                String tabKey = tab.getCurrentTab();
                switch (curKey) {
                    case "ftflex":
                        tabKey = "fttab";
                        break;
                    case "deflex":
                        tabKey = "detab";
                        break;
                    case "erateflex":
                        tabKey = "eratetab";
                        break;
                    case "iratefx":
                        tabKey = "iratetab";
                        break;
                    default:
                        break;
                }
                // This activates the page paired with the clicked card, for example iratefx with
                // iratetab.
                tab.activeTab(tabKey); // 页签切换

            }

        }
   }
}
