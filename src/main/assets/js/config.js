// 页面的配置：后台地址（与App的base_url一致）
window.config = {
    baseUrl: 'http://localhost:8765/'
};
