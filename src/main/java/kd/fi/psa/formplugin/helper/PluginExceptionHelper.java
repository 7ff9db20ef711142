/*
 * Turns any caught exception into a platform business error, either by rethrowing it as
 * KDBizException or by showing it on a form view. Each short overload delegates with logging on,
 * and both paths wrap non-business errors in the same localized "unknown exception" message.
 */
package kd.fi.psa.formplugin.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class PluginExceptionHelper {

    private final static Log logger = LogFactory.getLog(PluginExceptionHelper.class);

    /**
     * 抛出KDBizException
     *
     * @param e 必须不能是空
     */
    public static void throwKDBizException(Exception e) {
        throwKDBizException(e, true);
    }

    /**
     * 抛出KDBizException
     *
     * @param e        必须不能是空
     * @param logError true-输出到日志
     */
    public static void throwKDBizException(Exception e, boolean logError) {
        // A null exception is ignored, so callers may pass a possibly-null caught value without a
        // guard.
        if (e == null) {
            return;
        }

        if (logError) {
            logger.error(e.getMessage(), e);
        }

        // Business exceptions are rethrown unchanged so their own message reaches the user;
        // anything else is wrapped below with the original kept as cause.
        if (e instanceof KDBizException) {
            throw (KDBizException) e;
        }


        String message = String.format(ResManager.loadKDString("出现未知异常：%s", "PluginExceptionHelper_0", "fi-psa-formplugin"), e.getMessage());
        throw new KDBizException(e, new ErrorCode("", message));
    }

    /**
     * 页面显示Exception信息
     *
     * @param e    必须不能是空
     * @param view 必须不能是空
     */
    public static void showExceptionTip(Exception e, IFormView view) {
        showExceptionTip(e, view, true);
    }

    /**
     * 页面显示Exception信息
     *
     * @param e        必须不能是空
     * @param logError true-输出到日志
     * @param view     必须不能是空
     */
    public static void showExceptionTip(Exception e, IFormView view, boolean logError) {
        // Nothing is logged or shown when either argument is null.
        if (e == null || view == null) {
            return;
        }

        if (logError) {
            logger.error(e.getMessage(), e);
        }

        // Business errors appear as a tip, other exceptions as an error notification with the
        // generic prefix.
        if (e instanceof KDBizException) {
            view.showTipNotification(e.getMessage());
        } else {
            String message = String.format(ResManager.loadKDString("出现未知异常：%s", "PluginExceptionHelper_0", "fi-psa-formplugin"), e.getMessage());
            view.showErrorNotification(message);
        }
    }

}
