(function () {
  var style = document.createElement('style');
  style.textContent = '[YTRP_STYLE_TOKEN]';
  (document.head || document.documentElement).appendChild(style);
  window.ytrpSettings = {
    deviceType: '[YTRP_DEVICE_TYPE_TOKEN]',
    isTablet: [YTRP_IS_TABLET_TOKEN],
    highlightedVideos: [YTRP_HIGHLIGHTED_VIDEOS_TOKEN],
    showRpScore: [YTRP_SHOW_RP_SCORE_TOKEN]
  };
})();
