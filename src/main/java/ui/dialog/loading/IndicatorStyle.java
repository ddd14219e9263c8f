package ui.dialog.loading;

/**
 * 加载动画：名称即 AVLoadingIndicatorView 包下 indicators 中的动画类名，由 IndicatorFactory 创建。
 */
public enum IndicatorStyle {
    BallClipRotatePulseIndicator
}
